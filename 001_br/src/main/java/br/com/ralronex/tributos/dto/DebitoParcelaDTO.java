/*
 * Pairs a debit id with an installment number. Three static factories build it: from an
 * installment entity, from a debit's installment count, or from raw values. Lombok @Data supplies
 * accessors and value equality.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.domain.DebitoParcela;

import lombok.Data;

@Data
public class DebitoParcelaDTO {

	private Long idDebito;
	private Long parcela;

	public static DebitoParcelaDTO convertBoleto(DebitoParcela debitoParcela, Long idDebito) {
		DebitoParcelaDTO debitoParcelaDTO = new DebitoParcelaDTO();
		debitoParcelaDTO.setIdDebito(idDebito);
		debitoParcelaDTO.setParcela(debitoParcela.getId().getParcela());

		return debitoParcelaDTO;
	}

	/**
	 * The installment number is the debit's numeroParcela, not read from any installment entity.
	 */
	public static DebitoParcelaDTO fromUltimaParcelaDebito(Debito debito) {
		DebitoParcelaDTO debitoParcelaDTO = new DebitoParcelaDTO();
		debitoParcelaDTO.setIdDebito(debito.getId());
		debitoParcelaDTO.setParcela(debito.getNumeroParcela());
		return debitoParcelaDTO;
	}

	public static DebitoParcelaDTO from(Long idDebito, Long parcela) {
		DebitoParcelaDTO debitoParcelaDTO = new DebitoParcelaDTO();
		debitoParcelaDTO.setIdDebito(idDebito);
		debitoParcelaDTO.setParcela(parcela);
		return debitoParcelaDTO;
	}
}
