package br.com.ralronex.tributos.dto.integracaoboleto.sicoob;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One additional information (name and value) of a Pix charge.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InfoAdicionaisCobrancaPixSicoob {
    private String nome;
    private String valor;
}
