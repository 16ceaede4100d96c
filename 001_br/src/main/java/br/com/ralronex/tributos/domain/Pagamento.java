/*
 * JPA entity for one tax payment row in TRIBPAGAMENTO, identified by the composite PagamentoId and
 * linked to its payment batch, boleto, bank account and bank. Lombok generates the accessors, and
 * the one hand-written method walks from the payment through its boleto to the boleto's debits to
 * detect a reversal.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.validator.constraints.Length;

/**
 * Equality and hash use only the id, so two instances with the same key are equal whatever their
 * other fields hold, and comparing them does not walk the related entities.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "TRIBPAGAMENTO")
public class Pagamento implements EloEntity<PagamentoId> {

  @EmbeddedId
  private PagamentoId id;

  @ManyToOne
  @JsonIgnore
  @JoinColumnsOrFormulas({
      // The entity code is joined through a formula, so the same column can also sit in the
      // embedded id; the batch year comes from exercicioLote.
      @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
      @JoinColumnOrFormula(column = @JoinColumn(name = "exercicioLote", referencedColumnName = "exercicio")),
      @JoinColumnOrFormula(column = @JoinColumn(name = "lote", referencedColumnName = "lote"))
  })
  private PagamentoLote lote;

  /**
   * PagamentoBoleto owns the foreign key through its pagamento field; every persist, merge or
   * remove on a Pagamento cascades to it.
   */
  @OneToOne(mappedBy = "pagamento", cascade = CascadeType.ALL)
  private PagamentoBoleto pagamentoBoleto;

  @ManyToOne(fetch = FetchType.LAZY)
  @JsonIgnore
  @JoinColumnsOrFormulas({
      @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
      @JoinColumnOrFormula(column = @JoinColumn(name = "contabancaria", referencedColumnName = "contabancaria")),
  })
  private ContaBancaria contaBancaria;

  /**
   * The field name differs from its column; queries and JSON use dataMovimento, while SQL uses
   * dataLancamento.
   */
  @Column(name = "dataLancamento")
  private LocalDate dataMovimento;

  @NotNull(message = "Data pagamento é obrigatório no Pagamento")
  private LocalDate dataPagamento;

  private LocalDate dataCredito;

  private String usuario;

  private Long lotePref;

  private Long sequenciaPref;

  private String ocorrencia;

  /**
   * New payments start as false or zero here rather than null.
   */
  private Boolean simplesNacional = Boolean.FALSE;

  private BigDecimal valorPago = BigDecimal.ZERO;

  @Length(max = 30)
  private String tipoConversaoPagto;

  private Boolean naoAlteraSituacao;

  @ManyToOne
  @JsonIgnore
  @JoinColumn(name = "banco")
  private Banco banco;

  private LocalDate dataBaixa;

  private Long parcelaAnterior;

  private Long mesReferencia;

  private Long anoReferencia;

  private Boolean converte;

  @Column(name = "sequenciaarquivo")
  private Long sequenciaLote;

  private Long numeroProcesso;

  private Long anoProcesso;

  private Boolean pagoAMenor = Boolean.FALSE;

  private BigDecimal valorPagoAMaior = BigDecimal.ZERO;

  /**
   * Returns true as soon as one debit of the boleto has estorno set, and false if the list is
   * empty; pagamentoBoleto must be set before calling.
   */
  public Boolean validatePagamentoEstornado() {
    return this.getPagamentoBoleto().getPagamentosDebito().stream()
        .anyMatch(pagamentoDebito -> pagamentoDebito.getEstorno());
  }
}
