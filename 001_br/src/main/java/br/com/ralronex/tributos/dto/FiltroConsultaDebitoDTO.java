/*
 * Holds the criteria of a debt query and turns them into a string of SQL conditions that is
 * appended to a WHERE clause built elsewhere. generateWhere first rejects a surcharge request that
 * has no reference date. It then adds one " AND ..." condition for each filled criterion, in a
 * fixed order, against the table aliases P, TD, TDP, TSP and TTSP. The three legal-situation flags
 * become a single IN condition through buildFiltroSituacaoLegal. With no criteria set and another
 * grouping chosen, the result is an empty string.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.ConsultaDebitoTipoAgrupamento;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.util.DateUtils;
import br.com.ralronex.tributos.util.MultiValueFilter;

import java.time.LocalDate;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class FiltroConsultaDebitoDTO {

    private Pessoa pessoa;
    private TipoCadastro tipoCadastro;
    private String cadastroGeral;
    private String anoDebito;
    private String divida;
    private String subDivida;
    private LocalDate dataLancamentoInicial;
    private LocalDate dataLancamentoFinal;
    private LocalDate dataVencimentoInicial;
    private LocalDate dataVencimentoFinal;
    /**
     * Each flag is read with Boolean.TRUE.equals, so null counts as not selected, the same as the
     * FALSE default.
     */
    private Boolean noExercicio = Boolean.FALSE;
    private Boolean dividaAtiva = Boolean.FALSE;
    private Boolean juizo = Boolean.FALSE;
    private Long situacaoParcela;
    /**
     * Has no default; null and FALSE both leave open and closed parcels unfiltered.
     */
    private Boolean somenteParcelasEmAberto;
    private Boolean calcularAcrescimos = Boolean.FALSE;
    private LocalDate dataReferencia;
    /**
     * Enforced only when bean validation runs; generateWhere compares a constant against it, so
     * null does not throw there.
     */
    @NotNull
    private ConsultaDebitoTipoAgrupamento tipoAgrupamento;

    private static final String SITUACAO_LEGAL = "TDP.SITUACAOLEGAL = %d";


    /**
     * Every condition carries its own leading " AND ", so the whole result can follow an existing
     * condition in the caller's query.
     */
    private String addAND(String clausula) {
        return " AND " + clausula;
    }

    public String generateWhere() {
        StringBuilder where = new StringBuilder();
        // Checked before anything is built, so an invalid filter throws instead of returning
        // partial conditions.
        if (Boolean.TRUE.equals(calcularAcrescimos) && Objects.isNull(dataReferencia)) {
            throw new EloValidationException("A data da refer\u00eancia \u00e9 obrigat\u00f3ria para calcular o acr\u00e9scimo.");
        }
        // This grouping always restricts the query to legal-entity persons, whatever other
        // criteria are set.
        if (ConsultaDebitoTipoAgrupamento.SALDO_ANALITICO_CONTRIBUINTE_PRIMEIRA_CARGA.equals(tipoAgrupamento)) {
            where.append(addAND(String.format("P.TIPOPESSOA = '%s'", TipoPessoa.JURIDICA.getValue())));
        }
        if (Objects.nonNull(pessoa)) {
            where.append(addAND(String.format("P.PESSOA = %d", pessoa.getId())));
        }
        if (Objects.nonNull(tipoCadastro)) {
            where.append(addAND(String.format("TD.TIPOCADASTRO = %d", tipoCadastro.getValue())));
        }
        // Free-text fields can hold several values, so the column name is passed to
        // MultiValueFilter to build their condition.
        if (StringUtils.isNotBlank(cadastroGeral)) {
            where.append(addAND(MultiValueFilter.generateFilters(cadastroGeral, "TD.CADASTROGERAL")));
        }
        if (StringUtils.isNotBlank(anoDebito)) {
            where.append(addAND(MultiValueFilter.generateFilters(anoDebito, "TD.EXERCICIO")));
        }
        if (StringUtils.isNotBlank(divida)) {
            where.append(addAND(MultiValueFilter.generateFilters(divida, "TD.GUIARECOLHIMENTO")));
        }
        if (StringUtils.isNotBlank(subDivida)) {
            where.append(addAND(MultiValueFilter.generateFilters(subDivida, "TD.SUBDIVIDA")));
        }
        // Each date bound is inclusive and is applied on its own, so setting only one side gives
        // an open-ended range.
        if (Objects.nonNull(dataLancamentoInicial)) {
            where.append(addAND(String.format("TD.DATALANCAMENTO >= '%s'", DateUtils.localDateToString(dataLancamentoInicial))));
        }
        if (Objects.nonNull(dataLancamentoFinal)) {
            where.append(addAND(String.format("TD.DATALANCAMENTO <= '%s'", DateUtils.localDateToString(dataLancamentoFinal))));
        }
        if (Objects.nonNull(dataVencimentoInicial)) {
            where.append(addAND(String.format("TDP.DATAVENCIMENTO >= '%s'", DateUtils.localDateToString(dataVencimentoInicial))));
        }
        if (Objects.nonNull(dataVencimentoFinal)) {
            where.append(addAND(String.format("TDP.DATAVENCIMENTO <= '%s'", DateUtils.localDateToString(dataVencimentoFinal))));
        }
        if (Objects.nonNull(situacaoParcela)) {
            where.append(addAND(String.format("TSP.SITUACAOPARCELA = %d", situacaoParcela)));
        }
        if (Boolean.TRUE.equals(somenteParcelasEmAberto)) {
            where.append(addAND("TTSP.TIPO = 'A'"));
        }
        // Called only when at least one flag is true, so the IN list never comes out empty.
        if (Boolean.TRUE.equals(noExercicio) || Boolean.TRUE.equals(dividaAtiva) || Boolean.TRUE.equals(juizo)) {
            where.append(addAND(buildFiltroSituacaoLegal()));
        }
        return where.toString();
    }

    private String buildFiltroSituacaoLegal() {
        StringBuilder situacaoLegal = new StringBuilder();
        situacaoLegal.append("TDP.SITUACAOLEGAL IN (");

        // For example, with noExercicio and dividaAtiva set and juizo not set, the builder holds
        // "TDP.SITUACAOLEGAL IN (X, Y, ".
        if (Boolean.TRUE.equals(noExercicio)) {
            situacaoLegal.append(SituacaoLegal.NO_EXERCICIO.getValue().toString()).append(", ");
        }
        if (Boolean.TRUE.equals(dividaAtiva)) {
            situacaoLegal.append(SituacaoLegal.DIVIDA_ATIVA.getValue().toString()).append(", ");
        }
        if (Boolean.TRUE.equals(juizo)) {
            situacaoLegal.append(SituacaoLegal.JUIZO.getValue().toString());
        }
        // drop the trailing separator left when juizo is not selected
        if (situacaoLegal.toString().endsWith(", ")) {
            // In that example the string becomes "... (X, Y, )", and the replace turns ", )" into
            // ")", giving "(X, Y)".
            situacaoLegal.append(")");
            return situacaoLegal.toString().replace(", )", ")");
        }
        // When juizo is selected it is appended last with no separator, so closing the parenthesis
        // is enough.
        situacaoLegal.append(")");
        return situacaoLegal.toString();
    }
}
