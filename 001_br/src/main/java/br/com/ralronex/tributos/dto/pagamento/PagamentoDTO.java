/*
 * Flattens a Pagamento entity into a plain value object through the static of factory. Key parts
 * come from the payment id and its batch id, payer data from the linked boleto, and dates and
 * amounts are copied as they are.
 */
package br.com.ralronex.tributos.dto.pagamento;

import static java.lang.Boolean.FALSE;
import static java.util.Objects.nonNull;

import br.com.ralronex.tributos.domain.Pagamento;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Classe responsável por representar o objeto Pagamento
 */
@Data
public class PagamentoDTO {

	private Long entidade;

	private Long exercicioPagamento;

	private Long pagamento;

	private Long exercicioLote;

	private Long lote;
	
	private Long sequenciaLote;

	private Long pessoaId;

	private String nome;
	
	private LocalDate dataMovimento;
	
	private LocalDate dataPagamento;

	private BigDecimal valorPago = BigDecimal.ZERO;

	/**
	 * Stays null when the payment has no boleto or the boleto has no debit entries.
	 */
	private Boolean estorno;

	/**
	 * The of factory never sets this, so converted payments keep FALSE.
	 */
	private Boolean usadoEmAcerto = FALSE;

	private BigDecimal valorPagoAMaior = BigDecimal.ZERO;

	
	/**
	 * The payment, its id, its lote and the lote id must be non-null, or this throws
	 * NullPointerException.
	 */
	public static PagamentoDTO of(Pagamento pagamento) {
		
		PagamentoDTO dto = new PagamentoDTO();
		dto.setEntidade(pagamento.getId().getEntidade());
		dto.setExercicioPagamento(pagamento.getId().getExercicioPagamento());
		dto.setPagamento(pagamento.getId().getPagamento());
		dto.setExercicioLote(pagamento.getLote().getId().getExercicio());
		dto.setLote(pagamento.getLote().getId().getLote());
		dto.setSequenciaLote(pagamento.getSequenciaLote());
		
		if (nonNull(pagamento.getPagamentoBoleto())) {
			dto.setNome(pagamento.getPagamentoBoleto().getBoleto().getPessoa().getNome());
			dto.setPessoaId(pagamento.getPagamentoBoleto().getBoleto().getPessoa().getId());
			
			if(nonNull(pagamento.getPagamentoBoleto().getPagamentosDebito())) {
				// Only the first debit entry's reversal flag is used, in the collection's
				// iteration order.
				pagamento.getPagamentoBoleto().getPagamentosDebito()
				.stream()
				.findFirst()
				.ifPresent(debitos -> dto.setEstorno(debitos.getEstorno()));				
			}
		}
		
				
		dto.setDataPagamento(pagamento.getDataPagamento());
		dto.setDataMovimento(pagamento.getDataMovimento());
		
		// Overwrites the ZERO defaults with whatever the entity holds, including null.
		dto.setValorPago(pagamento.getValorPago());
		dto.setValorPagoAMaior(pagamento.getValorPagoAMaior());
		return dto;
	}
}
