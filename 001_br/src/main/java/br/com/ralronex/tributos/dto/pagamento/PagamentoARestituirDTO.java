/*
 * Builds a restitution view of a Pagamento through from. It takes the id parts, the person and
 * cadastro of the paid boleto when one is linked, the dates, the paid value, and the overpaid
 * amount as valorARestituir.
 */
package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Pagamento;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

import static java.util.Objects.nonNull;

/**
 * A payment considered for restitution: who paid, when, how much, and the amount paid above the
 * debt (valorARestituir).
 */
@Data
public class PagamentoARestituirDTO {

	private Long entidade;
	private Long exercicioPagamento;
	private Long pagamento;
	private Long pessoaId;
	private String nome;
	private String cnpjCpf;
	private Long tipoCadastro;
	private Long cadastroGeral;
	private LocalDate dataPagamento;
	private LocalDate dataCredito;
	/**
	 * Both start at zero, but from overwrites them with the payment's own values, which may be
	 * null.
	 */
	private BigDecimal valorPago = BigDecimal.ZERO;
	private BigDecimal valorARestituir = BigDecimal.ZERO;

	/**
	 * Expects pagamento and its id to be present. Without a boleto link, or with a link that has
	 * no boleto, the person and cadastro fields stay null.
	 */
	public static PagamentoARestituirDTO from(Pagamento pagamento) {
		PagamentoARestituirDTO dto = new PagamentoARestituirDTO();
		dto.setEntidade(pagamento.getId().getEntidade());
		dto.setExercicioPagamento(pagamento.getId().getExercicioPagamento());
		dto.setPagamento(pagamento.getId().getPagamento());
		if (nonNull(pagamento.getPagamentoBoleto()) && nonNull(pagamento.getPagamentoBoleto().getBoleto())) {
			Bloqueto boleto = pagamento.getPagamentoBoleto().getBoleto();
			// Person and cadastro are checked separately, so a boleto can give a cadastro without
			// a person or the reverse.
			if (nonNull(boleto.getPessoa())) {
				dto.setPessoaId(boleto.getPessoa().getId());
				dto.setNome(boleto.getPessoa().getNome());
				dto.setCnpjCpf(boleto.getPessoa().getCnpjCpf());
			}
			if (nonNull(boleto.getCadastroGeral())) {
				dto.setTipoCadastro(boleto.getCadastroGeral().getTipoCadastro().getValue());
				dto.setCadastroGeral(boleto.getCadastroGeral().getCadastroGeral());
			}
		}
		dto.setDataPagamento(pagamento.getDataPagamento());
		dto.setDataCredito(pagamento.getDataCredito());
		dto.setValorPago(pagamento.getValorPago());
		// The amount to refund is taken straight from the payment's valorPagoAMaior and is not
		// computed here from valorPago.
		dto.setValorARestituir(pagamento.getValorPagoAMaior());
		return dto;
	}
}
