/*
 * Holds, for one idCadastro and isencao value, an exemption flag, a reduction flag and a reduction
 * amount for each of four charge categories. Lombok's @Data generates the accessors, equals,
 * hashCode and toString.
 */
package br.com.ralronex.tributos.calculo.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class CadastroIsencaoDTO {

	private Long idCadastro;
	private Long isencao;
	private Boolean isentoImposto;
	private Boolean reducaoImposto;
	/**
	 * Amounts start at zero, so an unset reduction adds nothing. The Boolean flags start null, so
	 * check them for null before unboxing.
	 */
	private BigDecimal valorReducaoImposto = BigDecimal.ZERO;
	private Boolean isentoTaxa;
	private Boolean reducaoTaxa;
	private BigDecimal valorReducaoTaxa = BigDecimal.ZERO;
	private Boolean isentoContribuicao;
	private Boolean reducaoContribuicao;
	private BigDecimal valorReducaoContribuicao = BigDecimal.ZERO;
	private Boolean isentoReceitasNaoTributaveis;
	private Boolean reducaoReceitasNaoTributaveis;
	private BigDecimal valorReducaoReceitasNaoTrib = BigDecimal.ZERO;

	public CadastroIsencaoDTO() {
		super();
	}

}
