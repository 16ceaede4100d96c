/*
 * Carries one debit instalment's amounts for a revenue code, mapped from JSON by Jackson with
 * lowercase keys set by @JsonProperty, with Lombok @Data generating the accessors.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class AiseParcelaReceitaParcelamentoDTO {

	private Long idDebito;
	private Long parcela;
	private String receita;
	@JsonProperty("receita_descr")
	private String receitaDescricao;
	/**
	 * Amounts start at zero so an object whose JSON omits them can still be summed; a setter
	 * passing null would still make the sum below throw.
	 */
	private BigDecimal valor = BigDecimal.ZERO;

	@JsonProperty("valorjuros")
	private BigDecimal valorJuros = BigDecimal.ZERO;

	@JsonProperty("valormulta")
	private BigDecimal valorMulta = BigDecimal.ZERO;

	@JsonProperty("valorcorrecao")
	private BigDecimal valorCorrecao = BigDecimal.ZERO;

	@JsonProperty("valordesconto")
	private BigDecimal valorDesconto = BigDecimal.ZERO;

	@JsonProperty("valoravista")
	private BigDecimal valorAVista= BigDecimal.ZERO;

	@JsonProperty("datavencimento")
	private LocalDate dataVencimento;

	@JsonProperty("situacaolegal")
	private Integer situacaoLegal;

	@JsonProperty("classificacao")
	private String classificacaoTributo;

	/**
	 * Adds interest, fine and correction only, leaving out value, discount and cash price, e.g.
	 * 1.50 + 2.00 + 0.50 = 4.00.
	 */
	public BigDecimal getValorAcrescimos() {
		return valorJuros.add(valorMulta).add(valorCorrecao);
	}

}
