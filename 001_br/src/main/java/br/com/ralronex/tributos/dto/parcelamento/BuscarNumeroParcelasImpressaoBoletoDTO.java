/*
 * Request holder with registration filters, a date, a type string and the instalment plans to look
 * up, with Lombok @Data generating the accessors.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class BuscarNumeroParcelasImpressaoBoletoDTO {

	private Long tipoCadastro;
	private Long cadastroGeral;
	private LocalDate dataParcelamento;
	private String tipo;

	/**
	 * Starts empty, so a request that leaves the list unset fails Bean Validation.
	 */
	@NotEmpty(message = "Informe ao menos um contrato")
	private List<ParcelamentoPassivelQuitacaoDTO> parcelamentos = new ArrayList<ParcelamentoPassivelQuitacaoDTO>();

}
