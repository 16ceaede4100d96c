/*
 * Maps a payment batch row of table TRIBPAGAMENTOLOTE, keyed by the composite PagamentoLoteId,
 * with its dates, agreement, bank account, bank, type, status, source file data and batch job
 * link. Two methods throw EloValidationException to block work on a batch, and one tells whether
 * the batch may be integrated.
 */
package br.com.ralronex.tributos.domain.pagamento;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.converter.SituacaoPagamentoLoteConverter;
import br.com.ralronex.tributos.converter.TipoPagamentoLoteConverter;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.ContaBancaria;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.TipoArquivoRetornoPagamento;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;
import br.com.ralronex.tributos.domain.integracaocontabil.LoteIntegracaoContabil;

import java.time.LocalDate;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.validator.constraints.Length;

/**
 * Equality and hash code rest only on the composite id, so two instances with the same entidade,
 * exercicio and lote are equal.
 */
@Entity
@Table(name = "TRIBPAGAMENTOLOTE")
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PagamentoLote implements EloEntity<PagamentoLoteId> {

	@EmbeddedId
	PagamentoLoteId id;

	@NotNull(message = "Data do lote obrigatório no pagamento lote")
	LocalDate dataLote;

	LocalDate dataMovimento;

	LocalDate dataCredito;

	@ManyToOne
	@JoinColumnsOrFormulas({
			// The entidade key column is reused through a formula, so the agreement is matched on
			// this row's own entidade plus its convenio column.
			@JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
			@JoinColumnOrFormula(column = @JoinColumn(name = "convenio", referencedColumnName = "convenio")) })
	Convenio convenio;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumnsOrFormulas({
			// Same pattern as convenio: the account is matched on this row's entidade and its
			// contabancaria column.
			@JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
			@JoinColumnOrFormula(column = @JoinColumn(name = "contabancaria", referencedColumnName = "contabancaria")) })
	ContaBancaria contaBancaria;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "banco")
	Banco banco;

	@Convert(converter = TipoPagamentoLoteConverter.class)
	TipoPagamentoLote tipo;

	@Column(name = "situacaoLote")
	@Convert(converter = SituacaoPagamentoLoteConverter.class)
	SituacaoPagamentoLote situacao;

	Long numeroLote;

	String arquivoHash;

	String nomeArquivo;

	TipoArquivoRetornoPagamento tipoArquivo;

	@Length(max = 400)
	String observacao;

	@ManyToOne
	@JoinColumn(name = "IDJOB", referencedColumnName = "JOB_EXECUTION_ID")
	BatchJobExecution batchJobExecution;

	/**
	 * Inverse side: LoteIntegracaoContabil.pagamentoLote owns the link, so setting this field
	 * alone writes no column here.
	 */
	@OneToOne(mappedBy = "pagamentoLote")
	LoteIntegracaoContabil loteIntegracaoContabil;

	Boolean loteManual;

	Boolean arquivoRetorno;

	Long numeroBaixas;

	/**
	 * Only FECHADO is rejected; a null situacao or any other status passes without error.
	 */
	public void verificaSituacaoLote() {
		if (SituacaoPagamentoLote.FECHADO.equals(getSituacao())) {
			throw new EloValidationException("Lote não está em aberto");
		}
	}

	/**
	 * tipoArquivo must be set, since permiteBaixa is called on it directly; the check throws when
	 * that method returns false.
	 */
	public void verificaTipoDeArquivoRetorno() {
		if (!tipoArquivo.permiteBaixa()) {
			throw new EloValidationException("Baixa deste tipo de arquivo ainda não foi implementado.");
		}
	}

	/**
	 * True only when an account is linked, its integraArrecadacao is exactly TRUE (null counts as
	 * false) and situacao is FECHADO. For example, an account with the flag TRUE on a batch that
	 * is not FECHADO gives false. Reading the lazily fetched account may trigger a load.
	 */
	public boolean getPodeIntegrarLotePagamento() {
		if (Objects.nonNull(getContaBancaria())) {
			return Boolean.TRUE.equals(getContaBancaria().getIntegraArrecadacao())
					&& SituacaoPagamentoLote.FECHADO.equals(getSituacao());
		}
		return false;
	}

}
