/*
 * Holds one debit's identifiers, dates and money components, derives totals and a situation
 * description from them, and merges debits that share a grouping key. agruparPorParcela buckets a
 * list by geraChaveAgrupamento and folds each bucket through the abstract add. It then sorts the
 * merged results by tipoCadastro, cadastroGeral, exercicio, divida, subDivida and parcela.
 * internalAdd sums the money fields into the receiver and records each absorbed debit's id in
 * idDebitosAgrupados.
 */
package br.com.ralronex.tributos.dto.acrescimo;

import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.util.SituacaoDebitoUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Lombok generates the remaining accessors, equals, hashCode and toString; the getters written
 * here replace the generated ones with the same names.
 */
@Data
public abstract class CalculaAcrescimoBaseDTO {
    protected Boolean filtroTodosCadastros;
    protected Long pessoa;
    protected Long entidade;
    protected Long exercicio;
    protected Long divida;
    protected Long subDivida;
    protected Long parcela;
    protected Long tipoCadastro;
    protected Long cadastroGeral;
    protected LocalDate dataVencimento;
    protected LocalDate dataLancamento;
    protected LocalDate dataPrimeiraParcela;
    protected Integer situacaoLegal;
    protected Long formaCorrecao;
    /**
     * These flags start as FALSE, so getSituacao receives non-null flags unless a setter stores
     * null.
     */
    protected Boolean parcelado = Boolean.FALSE;
    protected Boolean reparcelado = Boolean.FALSE;
    protected String tributo;
    protected Long idDebito;
    protected Long idProtesto;
    protected Long idParcelamento;
    protected Long tipoSituacaoParcela;
    protected String situacaoDebitoDescricao;
    /**
     * Money components start at zero, so a fresh object can be summed and totalled without null
     * checks.
     */
    protected BigDecimal valorPrincipal = BigDecimal.ZERO;
    protected BigDecimal valorJuros = BigDecimal.ZERO;
    protected BigDecimal valorMulta = BigDecimal.ZERO;
    protected BigDecimal valorCorrecao = BigDecimal.ZERO;
    protected BigDecimal valorDescontoPrincipal = BigDecimal.ZERO;
    protected BigDecimal valorDescontoJuros = BigDecimal.ZERO;
    protected BigDecimal valorDescontoMulta = BigDecimal.ZERO;
    protected BigDecimal valorDescontoCorrecao = BigDecimal.ZERO;
    protected Set<Long> idDebitosAgrupados = new HashSet<>();

    public String getSituacao() {
        return SituacaoDebitoUtils.getDescricaoSituacao(situacaoDebitoDescricao, SituacaoLegal.fromValue(situacaoLegal),
            parcelado, reparcelado, getProtestado());
    }

    public Boolean getProtestado() {
        // A null or non-positive protest id yields false; only a positive id marks the debit as
        // protested.
        return Optional.ofNullable(idProtesto).map(this::greaterThanZero).orElse(false);
    }

    private Boolean greaterThanZero(Long value) {
        return value > 0;
    }

    public BigDecimal getValorAcrescimos() {
        return valorJuros.add(valorMulta).add(valorCorrecao);
    }

    public BigDecimal getValorDescontos() {
        return valorDescontoPrincipal.add(valorDescontoJuros).add(valorDescontoMulta).add(valorDescontoCorrecao);
    }

    public BigDecimal getValorTotal() {
        // For example, principal 100, juros 10, multa 2 and correcao 3 with discounts totalling 5
        // gives 100 + 15 - 5 = 110.
        return valorPrincipal.add(getValorAcrescimos()).subtract(getValorDescontos());
    }

    public abstract <T extends CalculaAcrescimoBaseDTO> T add(T dto);

    // Accumulates the values of the given debit into this one
    @SuppressWarnings("unchecked")
    protected  <T extends CalculaAcrescimoBaseDTO> T internalAdd(final T dto) {
        // Each component is added into the receiver, so the receiver changes and the argument
        // keeps its values.
        this.setValorPrincipal(this.getValorPrincipal().add(dto.getValorPrincipal()));
        this.setValorJuros(this.getValorJuros().add(dto.getValorJuros()));
        this.setValorMulta(this.getValorMulta().add(dto.getValorMulta()));
        this.setValorCorrecao(this.getValorCorrecao().add(dto.getValorCorrecao()));
        this.setValorDescontoPrincipal(this.getValorDescontoPrincipal().add(dto.getValorDescontoPrincipal()));
        this.setValorDescontoJuros(this.getValorDescontoJuros().add(dto.getValorDescontoJuros()));
        this.setValorDescontoMulta(this.getValorDescontoMulta().add(dto.getValorDescontoMulta()));
        this.setValorDescontoCorrecao(this.getValorDescontoCorrecao().add(dto.getValorDescontoCorrecao()));
        // The id goes straight into the field, bypassing the getter that would also add the
        // receiver's own id.
        idDebitosAgrupados.add(dto.getIdDebito());
        return (T) this;
    }

    public static <T extends CalculaAcrescimoBaseDTO> List<T> agruparPorParcela(final List<T> debitos) {
        // Comparator.comparing uses the natural order of Long and throws NullPointerException on a
        // null key, so sorting expects all six fields to be set.
        final Comparator<CalculaAcrescimoBaseDTO> comparator = Comparator.comparing(CalculaAcrescimoBaseDTO::getTipoCadastro)
            .thenComparing(CalculaAcrescimoBaseDTO::getCadastroGeral)
            .thenComparing(CalculaAcrescimoBaseDTO::getExercicio)
            .thenComparing(CalculaAcrescimoBaseDTO::getDivida)
            .thenComparing(CalculaAcrescimoBaseDTO::getSubDivida)
            .thenComparing(CalculaAcrescimoBaseDTO::getParcela);

        // The reduction folds each bucket pairwise with add, so the first debit of a key absorbs
        // the rest; three debits keyed "7-1" become one whose sums cover all three.
        final Map<String, Optional<T>> agrupados = debitos.stream().collect(Collectors.groupingBy(
            CalculaAcrescimoBaseDTO::geraChaveAgrupamento, Collectors.reducing(CalculaAcrescimoBaseDTO::add)));

        // groupingBy creates a bucket only for a key that occurs, so no Optional here is empty.
        return agrupados.values().stream().map(Optional::get).sorted(comparator).collect(Collectors.toList());
    }

    // Always includes this debit's own id among the grouped ids
    public Set<Long> getIdDebitosAgrupados() {
        idDebitosAgrupados.add(idDebito);
        return idDebitosAgrupados;
    }

    // Installment-plan debits are grouped by plan and installment, others by debit and installment
    protected String geraChaveAgrupamento() {
        if (Objects.nonNull(idParcelamento)) {
            // The two keys use different separators, so plan 5 installment 2 ("5_2") never
            // collides with debit 5 installment 2 ("5-2").
            return idParcelamento + "_" + parcela;
        }
        return getIdDebito() + "-" + getParcela();
    }
}
