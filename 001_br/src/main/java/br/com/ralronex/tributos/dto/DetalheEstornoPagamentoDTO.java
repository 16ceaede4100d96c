/*
 * Flattens a payment reversal into a transfer object, splitting its composite key into entity,
 * reversal number and year, and copying the other attributes one to one.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.EstornoPagamento;

import java.time.LocalDate;

import lombok.Data;

@Data
public class DetalheEstornoPagamentoDTO {

	private Long entidade;

	private Long estorno;

	private Long exercicioEstorno;
	
	private LocalDate dataEstorno;

	private String motivoEstorno;

	private String motivoReabilitacao;
	
	private String usuarioEstorno;

	private Long creditoId;

	private Long exercicioCredito;

	private Boolean situacaoReabilitado;
	
	/**
	 * Reads every value from the argument and its id, so a null reversal or a null id throws a
	 * NullPointerException.
	 */
	public static DetalheEstornoPagamentoDTO of(EstornoPagamento estornoPagamento) {
		DetalheEstornoPagamentoDTO dto = new DetalheEstornoPagamentoDTO();
		dto.setEntidade(estornoPagamento.getId().getEntidade());
		dto.setEstorno(estornoPagamento.getId().getEstorno());
		dto.setExercicioEstorno(estornoPagamento.getId().getExercicio());
		dto.setDataEstorno(estornoPagamento.getDataEstorno());
		dto.setMotivoEstorno(estornoPagamento.getMotivoEstorno());
		dto.setMotivoReabilitacao(estornoPagamento.getMotivoReabilitacao());
		// Several fields are renamed here: usuario becomes usuarioEstorno, creditoContribuinte
		// becomes creditoId.
		dto.setUsuarioEstorno(estornoPagamento.getUsuario());
		dto.setCreditoId(estornoPagamento.getCreditoContribuinte());
		dto.setExercicioCredito(estornoPagamento.getExercicioCreditoContribuinte());
		dto.setSituacaoReabilitado(estornoPagamento.getReabilitado());
		return dto;
	}
}
