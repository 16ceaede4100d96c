/*
 * Holds one imported active-debt inscription record, with its lookup counts, and answers
 * validation questions about it. Callers fill the fields through the builder or setters, then call
 * loadInformacoesAdicionais to turn the numeric ids into enum values. Most predicates read those
 * resolved enums, so until loading runs the enum comparisons see nulls and fail. Predicates that
 * unbox the Long counts or compare dates need those fields set, or they throw. Lombok generates
 * the accessors, constructors, builder, equals, hashCode and toString.
 */
package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import br.com.ralronex.tributos.dto.ClassificacaoTipoTributo;
import br.com.ralronex.tributos.dto.TipoNaturezaCredito;
import br.com.ralronex.tributos.dto.TipoOperacaoCredito;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@EqualsAndHashCode
@ToString
public class InscricaoDividaAtivaValidacao {
    private static final Long CODIGO_ESCOPO_LEI = 22L;
    /**
     * Built from every TipoOperacaoCredito constant, so membership only tells whether the id
     * resolved to some constant. It does not tell which one.
     */
    private static final Set<TipoOperacaoCredito> TIPOS_OPERACAO_CREDITO_SIMAM =
            Arrays.stream(TipoOperacaoCredito.values()).collect(Collectors.toSet());

    private Long idTceInscCreditoDa;
    private Long nrAnoInscricao;
    private LocalDate dtInscricao;
    private BigDecimal vlInscricao;
    private Long idTipoOperacaoCredito;
    private Long idTipoNaturezaCredito;
    private Integer idTipoCredito;
    private Long nrDivida;
    private Long nrAnoDivida;
    private Long nrCredito;
    private Long nrAnoCredito;
    private LocalDate dtLancamento;
    private Long nrAnoBase;
    private Long nrMesBase;
    /**
     * Count of records that share this debt number; any value above 1 marks a duplicate.
     */
    private Long quantidadeRegistroNrDivida;
    /**
     * Count of records that share this credit. Both credit-repetition predicates unbox it, so it
     * must be non-null when they run.
     */
    private Long quantidadeRegistroCredito;
    private Long escopoLei;
    private Long cdControleLeiAto;
    /**
     * Debt number of the preceding record, used by isSequenciaValida to require consecutive
     * numbering.
     */
    private Long nrDividaAnterior;
    private TipoOperacaoCredito currentTipoOperacaoCredito;
    private TipoNaturezaCredito currentTipoNaturezaCredito;
    private ClassificacaoTipoTributo currentTipoCredito;
    /**
     * The explicit isTipoOperacaoCreditoValida method below stands in for the getter Lombok would
     * generate for this flag, so reading it through that method also checks the operation type.
     */
    private boolean isTipoOperacaoCreditoValida;


    /**
     * Must run after the three id fields are set. It derives the three current* enums and the
     * resolution flag that the predicates below depend on.
     */
    public void loadInformacoesAdicionais() {
        this.currentTipoOperacaoCredito = TipoOperacaoCredito.fromValue(this.idTipoOperacaoCredito);
        this.currentTipoNaturezaCredito = TipoNaturezaCredito.fromValue(this.idTipoNaturezaCredito);
        this.currentTipoCredito = ClassificacaoTipoTributo.fromValue(this.idTipoCredito);
        this.isTipoOperacaoCreditoValida =
                TIPOS_OPERACAO_CREDITO_SIMAM.contains(this.currentTipoOperacaoCredito);
    }

    public boolean isDuplicado() {
        // A count of 2 makes this true. A null count throws when unboxed.
        return (this.quantidadeRegistroNrDivida > 1);
    }

    public boolean isSequenciaValida() {
        // A record without a debt number passes. Otherwise 15 after 14 passes, and 16 after 14 or
        // a repeat of 14 fails. A null previous number throws.
        return (null== this.nrDivida) || ((this.nrDivida - this.nrDividaAnterior) == 1);
    }

    public boolean isTipoOperacaoCreditoValida() {
        return (this.isTipoOperacaoCreditoValida)
                && (TipoOperacaoCredito.IMPLANTACAO_SALDOS_ANTERIORES.equals(this.currentTipoOperacaoCredito)
                || TipoOperacaoCredito.INSCRICAO_DIVIDA_ATIVA.equals(this.currentTipoOperacaoCredito));
    }

    public boolean isInscricaoEmDividaAtivaComNrCreditoENrAnoCredito() {
        // Reads the raw flag rather than the method of the same name, then checks the inscription
        // type itself.
        return isTipoOperacaoCreditoValida
                && TipoOperacaoCredito.INSCRICAO_DIVIDA_ATIVA.equals(this.currentTipoOperacaoCredito)
                && null != this.nrCredito && null != this.nrAnoCredito;
    }

    public boolean isInscricaoPorImplantacaoDeSaldoOuARestituiDeAnosAnterioresValida() {
        return (isTipoOperacaoCreditoValida)
                && (TipoOperacaoCredito.IMPLANTACAO_SALDOS_ANTERIORES.equals(this.currentTipoOperacaoCredito)
                            || TipoOperacaoCredito.DIVIDAS_A_RESTITUIR.equals(this.currentTipoOperacaoCredito))
                && null != this.idTipoNaturezaCredito && null != this.idTipoCredito;
    }

    public boolean isTipoCreditoConsolidado() {
        // Consolidated only for tax credits other than TAXAS and COSIP, and only when both debt
        // number and debt year are present.
        return (TipoNaturezaCredito.CREDITO_TRIBUTARIO.equals(this.currentTipoNaturezaCredito))
                && (!Arrays.asList(ClassificacaoTipoTributo.TAXAS, ClassificacaoTipoTributo.COSIP)
                .contains(this.currentTipoCredito))
                && (null != this.nrDivida && null != this.nrAnoDivida);
    }

    public boolean isEscopoMunicipal() {
        return (CODIGO_ESCOPO_LEI.equals(this.escopoLei));
    }

    public boolean isInscricaoDepoisDoLancamentoDeCredito() {
        // An inscription on the same day as the assessment passes because of the >= comparison;
        // both dates must be non-null.
        return (this.dtInscricao.compareTo(this.dtLancamento) >= 0);
    }

    public boolean isDataDeInscricaoDepoisDoMesProcessado(LocalDate dataProcessamento) {
        // True only when the inscription date falls strictly after the given processing date.
        return (this.dtInscricao.isAfter(dataProcessamento));
    }

    public boolean isValorPositivo() {
        // A value of zero fails, so only amounts strictly above zero pass.
        return (this.vlInscricao.compareTo(BigDecimal.ZERO) > 0);
    }

    public boolean isCreditoRepetidoEmImplantacaoDeSaldoOuARestuirDeAnosAnteriores() {
        return (this.quantidadeRegistroCredito > 1)
                && (TipoOperacaoCredito.IMPLANTACAO_SALDOS_ANTERIORES.equals(this.currentTipoOperacaoCredito)
                || TipoOperacaoCredito.DIVIDAS_A_RESTITUIR.equals(this.currentTipoOperacaoCredito));
    }

    public boolean isCreditoRepetido() {
        return (this.quantidadeRegistroCredito > 1)
                && TipoOperacaoCredito.INSCRICAO_DIVIDA_ATIVA.equals(this.currentTipoOperacaoCredito);
    }

    public boolean isImplantacaoDeSaldoValida() {
        return TipoOperacaoCredito.IMPLANTACAO_SALDOS_ANTERIORES.equals(this.currentTipoOperacaoCredito)
                && (null == this.nrCredito) && (null == this.nrAnoCredito);
    }



    public boolean isInscricaoEmDividaAtivaSemTipoNaturezaCreditoSemTipoCreditoSemNrAnoBase() {
        return TipoOperacaoCredito.INSCRICAO_DIVIDA_ATIVA.equals(this.currentTipoOperacaoCredito)
                && (null == this.idTipoNaturezaCredito) && (null == this.idTipoCredito)
                && (null == this.nrAnoBase);
    }

    public boolean isNrAnoDividaDoAnoDeProcessamento(LocalDate date) {
        // An absent debt year passes. A present one must equal the year of the given date exactly.
        return (null == this.nrAnoDivida) || (this.nrAnoDivida.compareTo(Long.valueOf(date.getYear())) == 0) ;
    }

    public boolean isNrAnoCreditoDoAnoDeProcessamento(LocalDate date) {
        // Same rule as the debt-year check, applied to the credit year.
        return (null == this.nrAnoCredito) || (this.nrAnoCredito.compareTo(Long.valueOf(date.getYear())) == 0) ;
    }

}
