package br.com.ralronex.tributos.dto.camposdinamicos;

import br.com.ralronex.tributos.domain.camposdinamicos.Campo;
import br.com.ralronex.tributos.domain.camposdinamicos.GrupoCampo;
import br.com.ralronex.tributos.domain.camposdinamicos.Resposta;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A dynamic field of a group with its answer, if any (resposta is null for an unanswered field).
 * Built by the JPQL queries of the answers repository.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RespostaDTO {
	private Campo campo;
	private GrupoCampo grupoCampo;
	private Resposta resposta;
}
