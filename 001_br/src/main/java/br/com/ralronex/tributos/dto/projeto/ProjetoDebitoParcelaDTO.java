/*
 * Flattens one DebitoParcela into a builder-made view. Entity, year, debt, sub-debt and instalment
 * come from its composite id, and the debt identifier comes from the caller.
 */
package br.com.ralronex.tributos.dto.projeto;

import br.com.ralronex.tributos.domain.DebitoParcela;
import br.com.ralronex.tributos.domain.SituacaoParcela;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;

/**
 * One instalment of a debt generated for a project.
 */
@Data
@Builder
public class ProjetoDebitoParcelaDTO {

	private Long idDebito;
	private Long entidade;
	private Long exercicio;
	private Long divida;
	private Long subDivida;
	private Long parcela;
	private LocalDate dataVencimento;
	private String situacao;
	private BigDecimal valor;

	/**
	 * parcela.getId() is read without a null check, so it must be set. A missing situation gives a
	 * null description, and valor is the instalment's getValorTotal.
	 */
	public static ProjetoDebitoParcelaDTO from(Long idDebito, DebitoParcela parcela) {
		return ProjetoDebitoParcelaDTO.builder()
			.idDebito(idDebito)
			.entidade(parcela.getId().getEntidade())
			.exercicio(parcela.getId().getExercicio())
			.divida(parcela.getId().getDivida())
			.subDivida(parcela.getId().getSubDivida())
			.parcela(parcela.getId().getParcela())
			.dataVencimento(parcela.getDataVencimento())
			.situacao(Optional.ofNullable(parcela.getSituacaoDebito()).map(SituacaoParcela::getDescricao).orElse(null))
			.valor(parcela.getValorTotal())
			.build();
	}
}
