package br.com.ralronex.tributos.dto.mobile;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One open instalment of a debt for the mobile app. Equality uses the debt and the instalment
 * number, so the same instalment is listed once.
 */
@Data
@EqualsAndHashCode(of = {"idDebito", "parcela"})
public class DebitoParcelaMobileDTO {

	private Long idDebito;
	private Integer parcela;
	private BigDecimal valor = BigDecimal.ZERO;
	private LocalDate vencimento;
	private Boolean emiteBloqueto;

	public void setVencimento(LocalDate vencimento) {
		this.vencimento = vencimento;
	}

	/**
	 * Date read from the database (java.sql.Date) or other java.util.Date.
	 */
	public void setVencimento(Date vencimento) {
		if (Objects.isNull(vencimento)) {
			this.vencimento = null;
		} else if (vencimento instanceof java.sql.Date) {
			this.vencimento = ((java.sql.Date) vencimento).toLocalDate();
		} else {
			this.vencimento = new java.sql.Date(vencimento.getTime()).toLocalDate();
		}
	}
}
