/*
 * Holds the input for reversing payments: a date, process number and year, a free-text reason and
 * a deduction reason, plus both a filter with an all-selected flag and a list of picked items.
 */
package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.dto.FiltroPagamentoDTO;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Classe responsável por representar o objeto de estorno de pagamentos
 */
@Data
public class EstornoPagamentoDTO {

	private LocalDate data;

	private Long numeroProcesso;

	private Long anoProcesso;
	
	private String motivoEstorno;
	
	private MotivoDeducao motivoDeducao;

	private Boolean todosSelecionados;
	
	private FiltroPagamentoDTO filtro;
	
	/**
	 * Starts as an empty mutable list rather than null, so callers can add items directly.
	 */
	private List<EstornoPagamentoItemSelecionadoDTO> selecionados = new ArrayList<>();
}
