/*
 * JPA entity for one detail row of an automatic payment-settlement lot, stored in
 * TRIBBAIXAAUTOMATICADETALHE. Each row holds the expected and paid amounts, dates, a status, a
 * message and flags. It links lazily to the lot, payment, slip, taxpayer credit and banking data,
 * mostly through column sets that share the entidade column. Helper setters build the mensagem
 * text, two getters compute the difference between valor and valorPago, and the two verifica
 * methods check the status before a settlement or verification step runs. Lombok generates the
 * plain accessors.
 */
package br.com.ralronex.tributos.domain.pagamento;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.ContaBancaria;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.CreditoContribuinte;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.Pagamento;
import br.com.ralronex.tributos.domain.TipoOperacaoDebito;
import br.com.ralronex.tributos.domain.tipomensagem.ClassificacaoTipoMensagem;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagem;
import br.com.ralronex.tributos.domain.tipomensagem.TipoMensagemEnum;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;

/**
 * With DynamicUpdate, Hibernate writes only the changed columns on update. Equality and hash use
 * only the embedded id, so two new instances whose ids are both still null compare equal.
 */
@Entity
@Table(name = "TRIBBAIXAAUTOMATICADETALHE")
@DynamicUpdate
@Data
@EqualsAndHashCode(of = "id")
public class BaixaAutomaticaDetalhe implements EloEntity<BaixaAutomaticaDetalheId> {
    /**
     * Composite key. Its entidade, exercicio and lote parts are filled from pagamentoLote through
     * MapsId.
     */
    @EmbeddedId
    private BaixaAutomaticaDetalheId id;
    private ClassificacaoTipoMensagem situacao;
    private String nossoNumero;
    private String nossoNumeroAntigo;
    private LocalDate dataVencimento;
    private LocalDate dataPagamento;
    private Long anoMovimento;
    private Long mesMovimento;

    @OneToOne(fetch = FetchType.LAZY)
    @JsonIgnore
    @JoinColumnsOrFormulas({
            // Here entidade is a JoinFormula, which makes it read-only in this association. Only
            // exercicioPagamento and pagamento are real join columns. The same pattern is used for
            // boleto, convenio and contaBancaria.
            @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "exercicioPagamento", referencedColumnName = "exercicioPagamento")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "pagamento", referencedColumnName = "pagamento"))})
    private Pagamento pagamento;

    @OneToOne(fetch = FetchType.LAZY)
    @JsonIgnore
    @JoinColumnsOrFormulas({
            @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "exerciciobloqueto", referencedColumnName = "exerciciobloqueto")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "bloqueto", referencedColumnName = "bloqueto"))})
    private Bloqueto boleto;

    @OneToOne(fetch = FetchType.LAZY)
    @JsonIgnore
    @JoinColumns({
            // All three columns are marked not insertable and not updatable, so setting
            // creditoContribuinte never changes the stored key. The link is only read. These
            // columns overlap the id's entidade and exercicio.
            @JoinColumn(name = "entidade", referencedColumnName = "entidade", updatable = false, insertable = false),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", updatable = false, insertable = false),
            @JoinColumn(name = "creditocontribuinte", referencedColumnName = "creditocontribuinte", updatable = false, insertable = false)})
    private CreditoContribuinte creditoContribuinte;

    /**
     * Both amounts start at zero so a new instance can use getValorDesconto and getValorPagoAMaior
     * without a null operand.
     */
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorPago = BigDecimal.ZERO;

    /**
     * MapsId copies entidade, exercicio and lote from the lot into the embedded id. Because the
     * columns are updatable = false, the lot cannot be changed after insert.
     */
    @MapsId("entidade, exercicio, lote")
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnore
    @JoinColumns({
            @JoinColumn(name = "entidade", referencedColumnName = "entidade", updatable = false),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", updatable = false),
            @JoinColumn(name = "lote", referencedColumnName = "lote", updatable = false)})
    private PagamentoLote pagamentoLote;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tipoMensagem", referencedColumnName = "tipoMensagem")
    private TipoMensagem tipoMensagem;

    private String mensagem;
    private String detalhe;
    private String usuarioAlteracao;
    private LocalDate dataAlteracao;
    private Boolean alterado = Boolean.FALSE;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "motivodesconto", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoDeducao;

    private LocalDate dataDesconto;
    private String usuarioDesconto;
    private Boolean descontoConcedido = Boolean.FALSE;
    private Boolean autorizadoPagoAMenor = Boolean.FALSE;
    private LocalDate dataAutorizacaoPagoAMenor;
    private String usuarioAutorizacaoPagoAMenor;
    private LocalDate dataCredito;

    @Column(name="tipooperacaodebito")
    private TipoOperacaoDebito tipoOperacao;

    private Long idDebitoOperacao;
    private Long parcelaOperacao;
    private BigDecimal valorPagoPrincipal = BigDecimal.ZERO;
    private BigDecimal valorPagoJuros = BigDecimal.ZERO;
    private BigDecimal valorPagoMulta = BigDecimal.ZERO;

    /**
     * This association has no fetch type, so JPA's ManyToOne default (eager) applies. It loads
     * together with the row, unlike the lazy associations.
     */
    @ManyToOne
    @JoinColumnsOrFormulas({
            @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "convenio", referencedColumnName = "convenio"))})
    private Convenio convenio;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({
            @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "contabancaria", referencedColumnName = "contabancaria"))})
    private ContaBancaria contaBancaria;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "banco")
    private Banco banco;

    /**
     * These flags are Boolean wrappers with no default, so they stay null until set. This differs
     * from the flags above, which start as FALSE.
     */
    private Boolean dataCreditoArquivo;
    private Boolean dataPagamentoArquivo;
    private Boolean diferencaEmValor;
    private BigDecimal diferencaMaxima;
    private Boolean creditoConcedido;

    /**
     * The enum description is used as the format pattern and the difference is its argument. The
     * pattern must accept a BigDecimal, or String.format throws IllegalFormatConversionException.
     */
    public void setMensagemPagoAMenor(BigDecimal diferenca) {
        mensagem = String.format(TipoMensagemEnum.BOLETO_PAGO_A_MENOR.getDescricao(), diferenca);
    }

    public void setMensagemPagoAMaior(BigDecimal diferenca) {
        mensagem = String.format(TipoMensagemEnum.BOLETO_VALIDADO_PAGO_A_MAIOR.getDescricao(), diferenca);
    }

    /**
     * Arguments are passed in this order: slip number, slip year, payment number, payment year.
     * The pagamento must already have an id, or getId() yields null and the call fails.
     */
    public void setMensagemPagoComSucesso(Bloqueto boleto, Pagamento pagamento) {
        mensagem = String.format(TipoMensagemEnum.PAGO_COM_SUCESSO.getDescricao(),
                boleto.getBloqueto(),
                boleto.getExercicioBloqueto(),
                pagamento.getId().getPagamento(),
                pagamento.getId().getExercicioPagamento());
    }

    public void setMensagemPagoComDesconto(Bloqueto boleto, Pagamento pagamento) {
        mensagem = String.format(TipoMensagemEnum.PAGO_COM_DESCONTO_CONCEDIDO.getDescricao(),
                boleto.getBloqueto(),
                boleto.getExercicioBloqueto(),
                pagamento.getId().getPagamento(),
                pagamento.getId().getExercicioPagamento());
    }

    /**
     * This literal pattern uses %d, so the four values must be integral types. It overloads the
     * BigDecimal version, and Java picks the overload by argument types.
     */
    public void setMensagemPagoAMenor(Bloqueto boleto, Pagamento pagamento) {
        mensagem = String.format("Boleto %d/%d Pago a Menor. Pagamento %d/%d",
                boleto.getBloqueto(), boleto.getExercicioBloqueto(),
                pagamento.getId().getPagamento(), pagamento.getId().getExercicioPagamento());
    }

    /**
     * The value is inserted with %s, so a null cpfUser is printed as the text "null".
     */
    public void setMensagemUsuarioNaoEncontrado(String cpfUser) {
        mensagem = String.format("Usuário %s não encontrado", cpfUser);
    }

    /**
     * Computed as valor minus valorPago, for example 100.00 − 90.00 = 10.00. The result is
     * negative when more than valor was paid.
     */
    public BigDecimal getValorDesconto() {
        return valor.subtract(valorPago);
    }

    /**
     * Mirror of getValorDesconto: with valorPago 110.00 and valor 100.00 the result is 10.00. It
     * is negative when less was paid.
     */
    public BigDecimal getValorPagoAMaior() {
        return valorPago.subtract(valor);
    }

    /**
     * Rejects the settlement with an EloValidationException when the current situacao does not
     * allow it. A null situacao fails with a NullPointerException instead.
     */
    public void verificaSituacaoSequenciaBaixa() {
        if (!getSituacao().permiteBaixa()) {
            throw new EloValidationException("Não é possível realizar a Baixa nesse status.");
        }
    }

    /**
     * Same guard as the settlement check, but it asks situacao whether verification is allowed.
     */
    public void verificaSituacaoSequenciaVerificacao() {
        if (!getSituacao().permiteVerificacao()) {
            throw new EloValidationException("Não é possível realizar a Verificação nesse status.");
        }
    }
}
