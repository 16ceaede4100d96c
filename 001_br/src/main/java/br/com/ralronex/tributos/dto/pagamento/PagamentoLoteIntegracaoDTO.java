/*
 * Flattens a payment batch entity into a plain data object, with Lombok generating accessors,
 * equals and hashCode. The constructor copies the batch's key parts, dates and note, and turns its
 * situation and type into descriptions. It derives the accounting-integration flags from the
 * linked accounting batch, if there is one, and copies the bank account fields when an account is
 * set.
 */
package br.com.ralronex.tributos.dto.pagamento;

import br.com.ralronex.tributos.domain.integracaocontabil.LoteIntegracaoContabil;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.domain.pagamento.TipoPagamentoLote;
import br.com.ralronex.tributos.dto.integracaocontabil.SituacaoIntegracaoContabil;

import java.time.LocalDate;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

import static java.lang.Boolean.FALSE;
import static java.util.Optional.ofNullable;

@Data
@NoArgsConstructor
public class PagamentoLoteIntegracaoDTO {

	private Long entidade;
	private Long exercicio;
	private Long lote;
	private LocalDate dataLote;
	private LocalDate dataMovimento;
	private LocalDate dataCredito;

	private String conta;
	private String tipo;
	private String situacao;

	private Long contaBancaria;
	private String descricaoContaBancaria;
	private String nomeArquivoRetorno;
	private String observacao;

	/**
	 * These two fields stay null when the batch has no linked accounting batch.
	 */
	private Long idLoteIntegracaoContabil;
	private SituacaoIntegracaoContabil situacaoIntegracaoContabil;
	private Boolean integradoContabilidade;
	private Boolean podeIntegrarContabilidade;
	private Boolean contaBancariaIntegracao;

	/**
	 * The batch and its id must not be null, because the key parts are read without checks.
	 */
	public PagamentoLoteIntegracaoDTO(PagamentoLote pagamentoLote) {

		this.entidade = pagamentoLote.getId().getEntidade();
		this.exercicio = pagamentoLote.getId().getExercicio();
		this.lote = pagamentoLote.getId().getLote();
		this.dataLote = pagamentoLote.getDataLote();
		this.dataMovimento = pagamentoLote.getDataMovimento();
		this.dataCredito = pagamentoLote.getDataCredito();
		this.observacao  = pagamentoLote.getObservacao();

		// If the batch has no situation, situacao stays null.
		if (Objects.nonNull(pagamentoLote.getSituacao()))
			this.situacao = pagamentoLote.getSituacao().getDescricao();

		LoteIntegracaoContabil loteIntegracaoContabil = pagamentoLote.getLoteIntegracaoContabil();
		if (Objects.nonNull(loteIntegracaoContabil)) {
			// A batch that is already linked can be integrated again only if its accounting batch
			// was reversed and the entity allows it. Any other situation gives false.
			this.podeIntegrarContabilidade = loteIntegracaoContabil.getSituacaoIntegracaoContabil()
					.equals(SituacaoIntegracaoContabil.ESTORNADO_CONTABILIDADE) && pagamentoLote.getPodeIntegrarLotePagamento();
			this.integradoContabilidade = loteIntegracaoContabil.getPagamentoIntegradoContabilidade();
			this.idLoteIntegracaoContabil = loteIntegracaoContabil.getId();
			this.situacaoIntegracaoContabil = loteIntegracaoContabil.getSituacaoIntegracaoContabil();
		} else {
			// With no accounting batch, the entity's permission is copied as is and the batch
			// counts as not integrated.
			this.podeIntegrarContabilidade = pagamentoLote.getPodeIntegrarLotePagamento();
			this.integradoContabilidade = FALSE;
		}

		// A missing type falls back to ARQUIVO, so tipo always gets a description.
		TipoPagamentoLote tipoPagamento = ofNullable(pagamentoLote.getTipo()).orElse(TipoPagamentoLote.ARQUIVO);
		this.tipo = tipoPagamento.getDescricao();

		// If no bank account is set, the account fields and contaBancariaIntegracao stay null.
		if (Objects.nonNull(pagamentoLote.getContaBancaria())) {
			this.conta = pagamentoLote.getContaBancaria().getConta();
			this.contaBancaria = pagamentoLote.getContaBancaria().getContaBancaria();
			this.descricaoContaBancaria = pagamentoLote.getContaBancaria().getDescricao();
			this.conta = pagamentoLote.getContaBancaria().getConta();
			// A null integration setting on the account is read as false.
			this.contaBancariaIntegracao = ofNullable(pagamentoLote.getContaBancaria().getIntegraArrecadacao())
					.orElse(FALSE);
		}

	}

}
