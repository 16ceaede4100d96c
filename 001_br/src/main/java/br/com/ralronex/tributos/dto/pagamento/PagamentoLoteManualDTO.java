/*
 * Describes a manually entered payment lot. Bean Validation requires entidade, convenio and
 * dataMovimento, and the boletos are listed by their identifying fields. The from factory builds a
 * lot holding exactly one boleto.
 */
package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.dto.BloquetoDTO;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * A manual payment lot: the convênio, the dates and the boletos paid.
 */
@Data
public class PagamentoLoteManualDTO {

	@NotNull
	private Long entidade;
	private Long exercicio;
	@NotNull
	private Long convenio;
	@NotNull
	private LocalDate dataMovimento;
	/**
	 * Not constrained. The from factory fills dataLote with the movement date and takes
	 * dataCredito as given, possibly null.
	 */
	private LocalDate dataCredito;
	private LocalDate dataLote;
	private String observacao;
	private List<BloquetoDTO> boletos = new ArrayList<>();

	/**
	 * A lot of one boleto, of the boleto's entity, dated on the movement date.
	 */
	public static PagamentoLoteManualDTO from(Bloqueto boleto, Long convenio, LocalDate dataMovimento, Long exercicio,
			LocalDate dataCredito) {
		PagamentoLoteManualDTO dto = new PagamentoLoteManualDTO();
		dto.setEntidade(boleto.getEntidade());
		dto.setExercicio(exercicio);
		dto.setConvenio(convenio);
		dto.setDataMovimento(dataMovimento);
		dto.setDataCredito(dataCredito);
		dto.setDataLote(dataMovimento);
		// Only id, entity, exercise and number are copied into the BloquetoDTO, and no value or
		// due date.
		BloquetoDTO boletoDTO = new BloquetoDTO();
		boletoDTO.setId(boleto.getId());
		boletoDTO.setEntidade(boleto.getEntidade());
		boletoDTO.setExercicioBloqueto(boleto.getExercicioBloqueto());
		boletoDTO.setBloqueto(boleto.getBloqueto());
		dto.getBoletos().add(boletoDTO);
		return dto;
	}
}
