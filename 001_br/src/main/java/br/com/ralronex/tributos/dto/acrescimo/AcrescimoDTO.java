/*
 * Carries one tax-debt item's principal, its correction, fine and interest amounts, the discounts
 * on each of those, and the dates and classification codes that go with them. Each static factory
 * maps a different source record into this shape, most of them through the hand-written Builder.
 * getValorDesconto and getValorTotal recompute their results from the component amounts on every
 * call and store them back into their fields. getDataBaseIndiceAcumulado chooses between the
 * first-installment date and the due date, depending on the installment flag.
 */
package br.com.ralronex.tributos.dto.acrescimo;

import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemDetalhe;
import br.com.ralronex.tributos.dto.DebitoConstituidoItemDTO;
import br.com.ralronex.tributos.dto.DebitoGeracaoDividaAtivaAvulsaDTO;
import br.com.ralronex.tributos.dto.DebitoManualDTO;
import br.com.ralronex.tributos.dto.DebitoManualParcelaDTO;
import br.com.ralronex.tributos.dto.DebitoManualTributoDTO;
import br.com.ralronex.tributos.dto.DividaDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.dividaativa.GeraLivroDebitoParcelaTributoDTO;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Data;

/**
 * Lombok generates the accessors, but the explicit getValorDesconto and getValorTotal below take
 * the place of the generated ones. By default Lombok's equals, hashCode and toString read through
 * getters, so they also recompute those two totals.
 */
@Data
public class AcrescimoDTO {
    /**
     * The monetary fields start at zero so that an instance made with new, as in the
     * CalculaAcrescimoBaseDTO factory, can be summed by getValorTotal without null checks. Setting
     * any of them to null later makes that sum throw NullPointerException.
     */
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorOriginal = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorDescontoPrincipal = BigDecimal.ZERO;
    private BigDecimal valorDescontoCorrecao = BigDecimal.ZERO;
    private BigDecimal valorDescontoMulta = BigDecimal.ZERO;
    private BigDecimal valorDescontoJuros = BigDecimal.ZERO;
    /**
     * Both valorDesconto and valorTotal are derived, because their getters overwrite them from the
     * component amounts on every read. A value stored through setValorDesconto or setValorTotal
     * therefore lasts only until the next get.
     */
    private BigDecimal valorDesconto = BigDecimal.ZERO;
    private BigDecimal valorTotal = BigDecimal.ZERO;
    private BigDecimal descontoParcelamento = BigDecimal.ZERO;
    private Long entidade;
    private Long exercicio;
    private LocalDate dataReferencia;
    private LocalDate dataLancamento;
    private LocalDate dataVencimento;
    private LocalDate dataPrimeiraParcela;
    private LocalDate dataVencimentoOriginal;
    private LocalDate dataVencimentoBoleto;
    private DividaDTO divida;
    private String tributo;
    private Long formaPagamento;
    private Long formaCorrecao;
    private SituacaoLegal situacaoLegal;
    private Boolean parcelado;
    /**
     * The TRUE default holds only for instances made with new. Builder.build always copies the
     * builder's own value, which is null unless calculaValorDesconto was called, so builder-made
     * objects that skip that call carry null here.
     */
    private Boolean calculaValorDesconto = Boolean.TRUE;

    /**
     * Reads every field through the parcel-tribute, installment and debit chain of the lot item,
     * so each link in it must be non-null, including the debit's formaCorrecao. Entidade and
     * dataReferencia stay null, and calculaValorDesconto ends up null because the builder's value
     * is never set.
     */
    public static AcrescimoDTO of(LoteCdaItemDetalhe loteCdaItemDetalhe, Long formaPagamentoPadrao) {
        return AcrescimoDTO.builder()
                .exercicio(loteCdaItemDetalhe.getParcelaTributo().getExercicio())
                .dataLancamento(loteCdaItemDetalhe.getParcelaTributo().getDebitoParcela().getDebito().getDataLancamento())
                .dataPrimeiraParcela(loteCdaItemDetalhe.getParcelaTributo().getDebitoParcela().getDebito().getDataPrimeiraParcela())
                .dataVencimento(loteCdaItemDetalhe.getParcelaTributo().getDebitoParcela().getDataVencimento())
                .formaCorrecao(loteCdaItemDetalhe.getParcelaTributo().getDebitoParcela().getDebito().getFormaCorrecao().getId())
                .parcelado(loteCdaItemDetalhe.getParcelaTributo().getDebitoParcela().getDebito().getParcelado())
                .situacaoLegal(loteCdaItemDetalhe.getParcelaTributo().getDebitoParcela().getSituacaoLegal())
                .tributo(loteCdaItemDetalhe.getParcelaTributo().getTributo())
                .valor(loteCdaItemDetalhe.getParcelaTributo().getValor())
                .formaPagamento(formaPagamentoPadrao)
                .divida(DividaDTO.of(loteCdaItemDetalhe.getParcelaTributo().getDebitoParcela().getDebito().getDivida()))
                .build();
    }

    /**
     * Builds the DividaDTO from the record's own entidade, exercicio and idDivida instead of
     * taking an existing one. It is the only factory that passes the record's calculaValorDesconto
     * through, and it sets dataReferencia to the date the caller supplies.
     */
    public static AcrescimoDTO of(AcrescimoCdaDTO acrescimoCdaDTO, Long formaPagamentoPadrao, LocalDate dataReferencia) {
        DividaDTO dividaDTO = new DividaDTO();
        dividaDTO.setEntidade(acrescimoCdaDTO.getEntidade());
        dividaDTO.setExercicio(acrescimoCdaDTO.getExercicio());
        dividaDTO.setDivida(acrescimoCdaDTO.getIdDivida());

        return AcrescimoDTO.builder()
                .entidade(acrescimoCdaDTO.getEntidade())
                .exercicio(acrescimoCdaDTO.getExercicio())
                .dataLancamento(acrescimoCdaDTO.getDataLancamento())
                .dataPrimeiraParcela(acrescimoCdaDTO.getDataPrimeiraParcela())
                .dataVencimento(acrescimoCdaDTO.getDataVencimento())
                .dataReferencia(dataReferencia)
                .formaCorrecao(acrescimoCdaDTO.getFormaCorrecao())
                .parcelado(acrescimoCdaDTO.getParcelado())
                .situacaoLegal(acrescimoCdaDTO.getSituacaoLegal())
                .tributo(acrescimoCdaDTO.getTributo())
                .valor(acrescimoCdaDTO.getValor())
                .formaPagamento(formaPagamentoPadrao)
                .divida(dividaDTO)
                .calculaValorDesconto(acrescimoCdaDTO.getCalculaValorDesconto())
                .build();
    }

    /**
     * Treats a manually entered debit as a single, non-installment active-debt item with discount
     * calculation switched off. Its launch date serves as both dataLancamento and dataReferencia,
     * and the tribute's own value becomes the principal.
     */
    public static AcrescimoDTO of(DebitoManualDTO debitoManualDTO, DebitoManualTributoDTO debitoTributo, Long formaPagamentoPadrao, Long entidade) {
        DividaDTO dividaDTO = new DividaDTO();
        dividaDTO.setEntidade(entidade);
        dividaDTO.setExercicio(debitoManualDTO.getExercicio());
        dividaDTO.setDivida(debitoManualDTO.getDivida());
        // Only the first parcel in stream order is used, and its due date fills both
        // dataPrimeiraParcela and dataVencimento. When the parcel list is empty, a freshly
        // constructed parcel stands in, so the dates are whatever that instance returns. A null
        // list throws NullPointerException.
        DebitoManualParcelaDTO debitoManualParcelaDTO = debitoManualDTO.getParcelas().stream().findFirst().orElse(new DebitoManualParcelaDTO());

        return AcrescimoDTO.builder()
                .entidade(entidade)
                .exercicio(debitoManualDTO.getExercicio())
                .dataLancamento(debitoManualDTO.getDataLancamento())
                .dataPrimeiraParcela(debitoManualParcelaDTO.getDataVencimento())
                .dataVencimento(debitoManualParcelaDTO.getDataVencimento())
                .dataReferencia(debitoManualDTO.getDataLancamento())
                .formaCorrecao(debitoManualDTO.getFormaCorrecao())
                .parcelado(Boolean.FALSE)
                .situacaoLegal(SituacaoLegal.DIVIDA_ATIVA)
                .tributo(debitoTributo.getTributo())
                .valor(debitoTributo.getValorTributo())
                .formaPagamento(formaPagamentoPadrao)
                .divida(dividaDTO)
                .calculaValorDesconto(Boolean.FALSE)
                .build();
    }

    /**
     * Marks the item as installment-based when it is either parcelled or re-parcelled, which
     * matters later to getDataBaseIndiceAcumulado. The legal situation is fixed to DIVIDA_ATIVA,
     * and dataReferencia stays null.
     */
    public static AcrescimoDTO of(GeraLivroDebitoParcelaTributoDTO livroParcelaTributoDTO, Divida divida, Long formaPagamentoPadrao) {
        return AcrescimoDTO.builder()
                .entidade(livroParcelaTributoDTO.getEntidade())
                .exercicio(livroParcelaTributoDTO.getExercicio())
                .dataLancamento(livroParcelaTributoDTO.getDataLancamento())
                .dataPrimeiraParcela(livroParcelaTributoDTO.getDataPrimeiraParcela())
                .dataVencimento(livroParcelaTributoDTO.getDataVencimento())
                .formaCorrecao(livroParcelaTributoDTO.getFormaCorrecao())
                .parcelado(livroParcelaTributoDTO.getParcelado() || livroParcelaTributoDTO.getReparcelado())
                .situacaoLegal(SituacaoLegal.DIVIDA_ATIVA)
                .tributo(livroParcelaTributoDTO.getTributo())
                .valor(livroParcelaTributoDTO.getValor())
                .formaPagamento(formaPagamentoPadrao)
                .divida(DividaDTO.of(divida))
                .build();
    }

    /**
     * The only factory that copies already computed interest, fine and correction into the object,
     * so getValorTotal reflects them right away. The legal situation arrives as a number and is
     * mapped with SituacaoLegal.fromValue, and discount calculation is turned off.
     */
    public static AcrescimoDTO of(DebitoConstituidoItemDTO debitoConstituido, Long formaPagamentoPadrao, LocalDate dataReferencia) {
        DividaDTO divida = new DividaDTO();
        divida.setEntidade(debitoConstituido.getEntidade());
        divida.setExercicio(debitoConstituido.getExercicio());
        divida.setDivida(debitoConstituido.getDivida());
        return AcrescimoDTO.builder()
                .valor(debitoConstituido.getValor())
                .valorJuros(debitoConstituido.getValorJuros())
                .valorMulta(debitoConstituido.getValorMulta())
                .valorCorrecao(debitoConstituido.getValorCorrecao())
                .entidade(debitoConstituido.getEntidade())
                .exercicio(debitoConstituido.getExercicio())
                .dataReferencia(dataReferencia)
                .dataLancamento(debitoConstituido.getDataLancamento())
                .dataVencimento(debitoConstituido.getDataVencimento())
                .dataPrimeiraParcela(debitoConstituido.getDataPrimeiraParcela())
                .divida(divida)
                .tributo(debitoConstituido.getTributo())
                .formaPagamento(formaPagamentoPadrao)
                .formaCorrecao(debitoConstituido.getFormaCorrecao())
                .situacaoLegal(SituacaoLegal.fromValue(debitoConstituido.getSituacaoLegal().intValue()))
                .parcelado(debitoConstituido.getParcelado() || debitoConstituido.getReparcelado())
                .calculaValorDesconto(Boolean.FALSE)
                .build();
    }

    /**
     * Fills a new instance through setters instead of the builder, so the field defaults apply.
     * The surcharge amounts and discounts stay zero, and calculaValorDesconto stays TRUE, unlike
     * the builder-based factories that omit it.
     */
    public static AcrescimoDTO of(CalculaAcrescimoBaseDTO extratoDebitoDTO, Long formaPagamento, LocalDate dataReferencia) {
        AcrescimoDTO acrescimoDTO = new AcrescimoDTO();
        acrescimoDTO.setValor(extratoDebitoDTO.getValorPrincipal());
        acrescimoDTO.setEntidade(extratoDebitoDTO.getEntidade());
        acrescimoDTO.setExercicio(extratoDebitoDTO.getExercicio());
        acrescimoDTO.setDataReferencia(dataReferencia);
        acrescimoDTO.setDataLancamento(extratoDebitoDTO.getDataLancamento());
        acrescimoDTO.setDataVencimento(extratoDebitoDTO.getDataVencimento());
        acrescimoDTO.setDataPrimeiraParcela(extratoDebitoDTO.getDataPrimeiraParcela());
        // The DividaDTO here carries only the debt identifier. Its entidade and exercicio are left
        // unset even though this object holds both values.
        DividaDTO dividaDTO = new DividaDTO();
        dividaDTO.setDivida(extratoDebitoDTO.getDivida());
        acrescimoDTO.setDivida(dividaDTO);
        acrescimoDTO.setTributo(extratoDebitoDTO.getTributo());
        acrescimoDTO.setFormaPagamento(formaPagamento);
        acrescimoDTO.setFormaCorrecao(extratoDebitoDTO.getFormaCorrecao());
        // The legal situation is stored as a code on the source and converted to the enum through
        // SituacaoLegal.fromValue.
        acrescimoDTO.setSituacaoLegal(SituacaoLegal.fromValue(extratoDebitoDTO.getSituacaoLegal()));
        acrescimoDTO.setParcelado(extratoDebitoDTO.getParcelado() || extratoDebitoDTO.getReparcelado());
        return acrescimoDTO;
    }

    /**
     * The DividaDTO comes from the caller rather than being derived, and the tribute is taken from
     * the debit's receita. Entidade and dataReferencia stay null.
     */
    public static AcrescimoDTO of(DebitoGeracaoDividaAtivaAvulsaDTO debito, Long formaPagamentoPadrao, DividaDTO dividaDTO) {
        return AcrescimoDTO.builder()
                .exercicio(debito.getExercicio())
                .dataLancamento(debito.getDataLancamento())
                .dataPrimeiraParcela(debito.getDataPrimeiraParcela())
                .dataVencimento(debito.getDataVencimento())
                .formaCorrecao(debito.getFormaCorrecao())
                .parcelado(debito.getParcelado())
                .situacaoLegal(debito.getSituacaoLegal())
                .tributo(debito.getReceita())
                .valor(debito.getValor())
                .formaPagamento(formaPagamentoPadrao)
                .divida(dividaDTO)
                .build();
    }


    /**
     * Sums the four per-component discounts into valorDesconto and returns that sum. For example,
     * principal 1.00, correction 0, fine 0.50 and interest 0.50 give 2.00. Every component must be
     * non-null.
     */
    public BigDecimal getValorDesconto() {
        valorDesconto = valorDescontoPrincipal
                .add(valorDescontoCorrecao)
                .add(valorDescontoMulta)
                .add(valorDescontoJuros);
        return valorDesconto;
    }

    /**
     * Computes principal plus correction, fine and interest, minus getValorDesconto, and stores
     * the result. For example, 100 + 5 + 2 + 3 − 2 = 108. The calculaValorDesconto flag is not
     * consulted, so whatever discount amounts are set are always subtracted.
     */
    public BigDecimal getValorTotal() {
        valorTotal = valor
                .add(valorCorrecao)
                .add(valorMulta)
                .add(valorJuros)
                .subtract(getValorDesconto());
        return valorTotal;
    }

    /**
     * Returns dataPrimeiraParcela only when parcelado is exactly TRUE and that date is present. A
     * null or FALSE flag, or a missing first-installment date, falls back to dataVencimento, which
     * may itself be null.
     */
    public LocalDate getDataBaseIndiceAcumulado() {
        return Boolean.TRUE.equals(parcelado) && Objects.nonNull(dataPrimeiraParcela) ? dataPrimeiraParcela : dataVencimento;
    }

    /**
     * The Builder constructor is private, so this method is the only way to obtain one. Each call
     * returns a new, independent builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Covers only a subset of the DTO's fields. Any field it does not set, such as the discount
     * amounts or valorOriginal, keeps the class default in the built object.
     */
    public static final class Builder {
        private BigDecimal valor = BigDecimal.ZERO;
        private BigDecimal valorJuros = BigDecimal.ZERO;
        private BigDecimal valorMulta = BigDecimal.ZERO;
        private BigDecimal valorCorrecao = BigDecimal.ZERO;
        private Long entidade;
        private Long exercicio;
        private LocalDate dataReferencia;
        private LocalDate dataLancamento;
        private LocalDate dataVencimento;
        private LocalDate dataPrimeiraParcela;
        private LocalDate dataVencimentoBoleto;
        private DividaDTO divida;
        private String tributo;
        private Long formaPagamento;
        private Long formaCorrecao;
        private SituacaoLegal situacaoLegal;
        private Boolean parcelado;
        /**
         * Unlike the other fields in the builder, this one has no default, so it stays null until
         * calculaValorDesconto is called.
         */
        private Boolean calculaValorDesconto;

        private Builder() {
        }

        public Builder valor(BigDecimal valor) {
            this.valor = valor;
            return this;
        }

        public Builder valorJuros(BigDecimal valorJuros) {
            this.valorJuros = valorJuros;
            return this;
        }

        public Builder valorMulta(BigDecimal valorMulta) {
            this.valorMulta = valorMulta;
            return this;
        }

        public Builder valorCorrecao(BigDecimal valorCorrecao) {
            this.valorCorrecao = valorCorrecao;
            return this;
        }

        public Builder entidade(Long entidade) {
            this.entidade = entidade;
            return this;
        }

        public Builder exercicio(Long exercicio) {
            this.exercicio = exercicio;
            return this;
        }

        public Builder dataReferencia(LocalDate dataReferencia) {
            this.dataReferencia = dataReferencia;
            return this;
        }

        public Builder dataLancamento(LocalDate dataLancamento) {
            this.dataLancamento = dataLancamento;
            return this;
        }

        public Builder dataVencimento(LocalDate dataVencimento) {
            this.dataVencimento = dataVencimento;
            return this;
        }

        public Builder dataVencimentoBoleto(LocalDate dataVencimentoBoleto) {
            this.dataVencimentoBoleto = dataVencimentoBoleto;
            return this;
        }

        public Builder dataPrimeiraParcela(LocalDate dataPrimeiraParcela) {
            this.dataPrimeiraParcela = dataPrimeiraParcela;
            return this;
        }

        public Builder divida(DividaDTO divida) {
            this.divida = divida;
            return this;
        }

        public Builder tributo(String tributo) {
            this.tributo = tributo;
            return this;
        }

        public Builder formaPagamento(Long formaPagamento) {
            this.formaPagamento = formaPagamento;
            return this;
        }

        public Builder formaCorrecao(Long formaCorrecao) {
            this.formaCorrecao = formaCorrecao;
            return this;
        }

        public Builder situacaoLegal(SituacaoLegal situacaoLegal) {
            this.situacaoLegal = situacaoLegal;
            return this;
        }

        public Builder parcelado(Boolean parcelado) {
            this.parcelado = parcelado;
            return this;
        }

        public Builder calculaValorDesconto(Boolean calculaValorDesconto) {
            this.calculaValorDesconto = calculaValorDesconto;
            return this;
        }

        /**
         * Creates a new AcrescimoDTO on every call and copies the builder's current values into
         * it, so the same builder can produce several objects. Reference values such as the
         * DividaDTO are assigned as they are, so the objects share that instance. A null value
         * passed to valor or another monetary setter is copied as null and breaks getValorTotal.
         */
        public AcrescimoDTO build() {
            AcrescimoDTO simulacaoAcrescimoDTO = new AcrescimoDTO();
            simulacaoAcrescimoDTO.setValor(this.valor);
            simulacaoAcrescimoDTO.setValorJuros(this.valorJuros);
            simulacaoAcrescimoDTO.setValorMulta(this.valorMulta);
            simulacaoAcrescimoDTO.setValorCorrecao(this.valorCorrecao);
            simulacaoAcrescimoDTO.setEntidade(this.entidade);
            simulacaoAcrescimoDTO.setExercicio(this.exercicio);
            simulacaoAcrescimoDTO.setDataReferencia(this.dataReferencia);
            simulacaoAcrescimoDTO.setDataLancamento(this.dataLancamento);
            simulacaoAcrescimoDTO.setDataVencimento(this.dataVencimento);
            simulacaoAcrescimoDTO.setDataPrimeiraParcela(this.dataPrimeiraParcela);
            simulacaoAcrescimoDTO.setDivida(this.divida);
            simulacaoAcrescimoDTO.setTributo(this.tributo);
            simulacaoAcrescimoDTO.setFormaPagamento(this.formaPagamento);
            simulacaoAcrescimoDTO.setFormaCorrecao(this.formaCorrecao);
            simulacaoAcrescimoDTO.setSituacaoLegal(this.situacaoLegal);
            simulacaoAcrescimoDTO.setParcelado(this.parcelado);
            simulacaoAcrescimoDTO.setCalculaValorDesconto(this.calculaValorDesconto);
            // dataVencimentoBoleto can only be filled through the builder method of the same name,
            // and none of the factories here call it, so objects made by those factories leave it
            // null.
            simulacaoAcrescimoDTO.setDataVencimentoBoleto(this.dataVencimentoBoleto);
            return simulacaoAcrescimoDTO;
        }
    }
}
