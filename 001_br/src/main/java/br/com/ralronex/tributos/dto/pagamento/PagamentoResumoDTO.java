/*
 * Summarises a Pagamento for listing through of. It takes the payment id, its lot, the paid boleto
 * with its person, the reversal flag of the first debit payment, the dates, the user and the
 * values. aptoParaAcerto is not set by of, so it stays null unless set afterwards.
 */
package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Pagamento;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

import static java.util.Objects.nonNull;

/**
 * Summary of a payment: its lot, dates, values, the boleto paid and whether it can be adjusted.
 */
@Data
public class PagamentoResumoDTO {

	private Long entidade;
	private Long exercicioPagamento;
	private Long pagamento;
	private Long exercicioLote;
	private Long lote;
	private Long sequenciaLote;
	private Long idBoleto;
	private Long exercicioBoleto;
	private Long boleto;
	private Long pessoaId;
	private String nome;
	private LocalDate dataMovimento;
	private LocalDate dataPagamento;
	private LocalDate dataCredito;
	private String usuario;
	/**
	 * Start at zero but are replaced by of with the payment's values, which may be null.
	 */
	private BigDecimal valorPago = BigDecimal.ZERO;
	private BigDecimal valorPagoAMaior = BigDecimal.ZERO;
	private Boolean pagoAMenor;
	private Boolean estorno;
	private Boolean aptoParaAcerto;

	public static PagamentoResumoDTO of(Pagamento pagamento) {
		PagamentoResumoDTO dto = new PagamentoResumoDTO();
		dto.setEntidade(pagamento.getId().getEntidade());
		dto.setExercicioPagamento(pagamento.getId().getExercicioPagamento());
		dto.setPagamento(pagamento.getId().getPagamento());
		// A payment with no lot leaves exercicioLote and lote null. sequenciaLote is still copied
		// below.
		if (nonNull(pagamento.getLote())) {
			dto.setExercicioLote(pagamento.getLote().getId().getExercicio());
			dto.setLote(pagamento.getLote().getId().getLote());
		}
		dto.setSequenciaLote(pagamento.getSequenciaLote());
		// The boleto, person and estorno fields are filled only when the payment has a boleto link
		// that holds a boleto.
		if (nonNull(pagamento.getPagamentoBoleto()) && nonNull(pagamento.getPagamentoBoleto().getBoleto())) {
			Bloqueto boleto = pagamento.getPagamentoBoleto().getBoleto();
			dto.setIdBoleto(boleto.getId());
			dto.setExercicioBoleto(boleto.getExercicioBloqueto());
			dto.setBoleto(boleto.getBloqueto());
			if (nonNull(boleto.getPessoa())) {
				dto.setPessoaId(boleto.getPessoa().getId());
				dto.setNome(boleto.getPessoa().getNome());
			}
			// Only the first debit payment yielded by the collection decides estorno. An empty
			// collection leaves estorno null, and when debits differ only that first one is
			// reflected.
			if (nonNull(pagamento.getPagamentoBoleto().getPagamentosDebito())) {
				pagamento.getPagamentoBoleto().getPagamentosDebito().stream().findFirst()
						.ifPresent(debito -> dto.setEstorno(debito.getEstorno()));
			}
		}
		dto.setDataMovimento(pagamento.getDataMovimento());
		dto.setDataPagamento(pagamento.getDataPagamento());
		dto.setDataCredito(pagamento.getDataCredito());
		dto.setUsuario(pagamento.getUsuario());
		dto.setValorPago(pagamento.getValorPago());
		dto.setValorPagoAMaior(pagamento.getValorPagoAMaior());
		dto.setPagoAMenor(pagamento.getPagoAMenor());
		return dto;
	}
}
