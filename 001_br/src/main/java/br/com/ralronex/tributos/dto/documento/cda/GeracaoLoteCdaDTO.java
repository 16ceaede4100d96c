/*
 * Builds the SQL WHERE fragment that selects debt parcels for a batch of CDA certificates, from
 * the filter values held in this Lombok bean. Both public methods go through
 * buildFiltroDebitoCdaIdentificacao. filtro returns the fragment with named parameters such as
 * :tipoCadastro left in for the caller to bind, and filterWithValues swaps those parameters for
 * literal values. Each condition starts with " and", so the caller must place the fragment after
 * an existing WHERE condition. When any "base" field is set, hasFilterBase adds a correlated
 * exists subquery over other parcels of the same registration.
 */
package br.com.ralronex.tributos.dto.documento.cda;

import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.dividaativa.LivroDTO;
import br.com.ralronex.tributos.dto.enums.TipoFiltroBoolean;
import br.com.ralronex.tributos.util.MultiValueFilter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class GeracaoLoteCdaDTO {

    /**
     * Each multi-value clause is opened with this prefix and closed with ")" so that its
     * alternatives stay grouped under one "and".
     */
    private static final String START_AND_FILTER = " and (";

    /**
     * Both validated fields feed conditions that are always emitted: the tipocadastro equality and
     * the MultiValueFilter clause on td.cadastrogeral.
     */
    @NotNull
    private TipoCadastro tipoCadastro;
    @NotNull
    private String cadastroGeral;
    private String divida;
    private String anoDivida;
    private String subDivida;
    private LivroDTO livro;
    private Pessoa pessoa;
    private Boolean incluiTodosProprietarios = Boolean.FALSE;
    private BigDecimal valorMinimoCertidao = BigDecimal.ZERO;
    private LocalDate vencimentoInicial;
    private LocalDate vencimentoFinal;
    private TipoFiltroBoolean parcelado = TipoFiltroBoolean.TODOS;
    private TipoFiltroBoolean reparcelado = TipoFiltroBoolean.TODOS;
    /**
     * These flags are unboxed in plain if tests, so they must stay non-null; the FALSE defaults
     * make each one apply its stricter branch.
     */
    private Boolean protestado = Boolean.FALSE;
    private Boolean juizo = Boolean.FALSE;
    private Boolean contestado = Boolean.FALSE;
    /**
     * The fields from here down only take effect inside the exists subquery, which hasFilterBase
     * switches on.
     */
    private LocalDate vencimentoBaseInicial;
    private LocalDate vencimentoBaseFinal;
    private String anoBase;
    private Boolean protestadoBase = Boolean.FALSE;
    private Boolean juizoBase = Boolean.FALSE;
    private Boolean parceladoBase = Boolean.FALSE;
    private Boolean reparceladoBase = Boolean.FALSE;

    /**
     * Returns the fragment with its named parameters still unbound.
     */
    public String filtro() {
        StringBuilder filtros = new StringBuilder();
        filtros.append(buildFiltroDebitoCdaIdentificacao());
        return filtros.toString();
    }

    // Same filter, with the named parameters replaced by their literal values
    public String filterWithValues() {
        // No placeholder name is a prefix of another, so the order of the replace calls does not
        // matter. For example, a livro with livro 3 and exercicio 7 turns the livro clause into
        // "tdp.livro = 3 and tdp.exerciciolivro = 7". Dates and TipoFiltroBoolean values are
        // wrapped in single quotes, and a null source leaves an empty string in place.
        return buildFiltroDebitoCdaIdentificacao()
                .replace(":tipoCadastro", Objects.nonNull(getTipoCadastro()) ? getTipoCadastro().getValue().toString() : "")
                .replace(":livro", Objects.nonNull(getLivro()) ? getLivro().getLivro().toString() : "")
                .replace(":exercicioLivro", Objects.nonNull(getLivro()) ? getLivro().getExercicio().toString() : "")
                .replace(":pessoa", Objects.nonNull(getPessoa()) ? getPessoa().getId().toString() : "")
                .replace(":dataVencimentoInicial", Objects.nonNull(getVencimentoInicial()) ? StringUtils.wrap(getVencimentoInicial().toString(), "'") : "")
                .replace(":dataVencimentoFinal", Objects.nonNull(getVencimentoFinal()) ? StringUtils.wrap(getVencimentoFinal().toString(), "'") : "")
                .replace(":parcelado", Objects.nonNull(getParcelado()) ? StringUtils.wrap(getParcelado().getValue(), "'") : "")
                .replace(":reparcelado", Objects.nonNull(getReparcelado()) ? StringUtils.wrap(getReparcelado().getValue(), "'") : "")
                .replace(":dataVencimentoBaseInicial", Objects.nonNull(getVencimentoBaseInicial()) ? StringUtils.wrap(getVencimentoBaseInicial().toString(), "'") : "")
                .replace(":dataVencimentoBaseFinal", Objects.nonNull(getVencimentoBaseFinal()) ? StringUtils.wrap(getVencimentoBaseFinal().toString(), "'") : "");
    }

    /**
     * Conditions are appended in a fixed order. Optional ones are added only when their field is
     * set. tdp, td and cg are aliases that the surrounding query must define.
     */
    private String buildFiltroDebitoCdaIdentificacao() {

        StringBuilder dtoParams = new StringBuilder();
        dtoParams.append(" and (td.tipocadastro = :tipoCadastro) ");
        // cadastroGeral is appended without a blank check, which is why it is marked @NotNull.
        dtoParams.append(START_AND_FILTER).append(MultiValueFilter.generateFilters(getCadastroGeral(), "td.cadastrogeral")).append(")");

        // A blank or null text skips the condition entirely, so an empty input widens the
        // selection and does not match nothing.
        if (org.apache.commons.lang.StringUtils.isNotBlank(getDivida())) {
            dtoParams.append(START_AND_FILTER).append(MultiValueFilter.generateFilters(getDivida(), "td.guiarecolhimento")).append(")");
        }

        if (org.apache.commons.lang.StringUtils.isNotBlank(getAnoDivida())) {
            dtoParams.append(START_AND_FILTER).append(MultiValueFilter.generateFilters(getAnoDivida(), "td.exercicio")).append(")");
        }

        if (org.apache.commons.lang.StringUtils.isNotBlank(getSubDivida())) {
            dtoParams.append(START_AND_FILTER).append(MultiValueFilter.generateFilters(getSubDivida(), "td.subdivida")).append(")");
        }

        // Both the book number and its exercise are bound, so filterWithValues needs both getters
        // on the LivroDTO to be non-null.
        if (Objects.nonNull(getLivro())) {
            dtoParams.append(" and (tdp.livro = :livro and tdp.exerciciolivro = :exercicioLivro)");
        }

        if (Objects.nonNull(getPessoa())) {
            dtoParams.append(" and (cg.pessoa = :pessoa)");
        }

        if (Objects.nonNull(getVencimentoInicial())) {
            dtoParams.append(" and (tdp.datavencimento >= :dataVencimentoInicial)");
        }

        if (Objects.nonNull(getVencimentoFinal())) {
            dtoParams.append(" and (tdp.datavencimento <= :dataVencimentoFinal)");
        }

        if (!TipoFiltroBoolean.TODOS.equals(getParcelado())) {
            dtoParams.append(" and (td.parcelado = :parcelado)");
        }

        if (!TipoFiltroBoolean.TODOS.equals(getReparcelado())) {
            dtoParams.append(" and (td.reparcelado = :reparcelado)");
        }

        // With protestado false, only parcels with no protest id (null or 0) are kept; with true,
        // no protest condition is added.
        if (!getProtestado()) {
            dtoParams.append(" and (tdp.idprotesto is null or tdp.idprotesto = 0)");
        }

        // juizo true widens the allowed situacaolegal codes from 1 to 1 or 2.
        if (getJuizo()) {
            dtoParams.append(" and (tdp.situacaolegal in (1, 2))");
        } else {
            dtoParams.append(" and (tdp.situacaolegal = 1)");
        }

        // Unless contestado is true, any parcel that has a tribcontenciosodebito row with situacao
        // 'A' matching all six of its key columns is excluded.
        if (!getContestado()) {
            dtoParams.append(" and not exists (" +"" +
                    " select 1" +
                    "                    from tribcontenciosodebito  tcd" +
                    "                   where tcd.situacao = 'A'" +
                    "                     and tcd.entidade = tdp.entidade" +
                    "                     and tcd.exercicio = tdp.exercicio" +
                    "                     and tcd.tipocadastro = tdp.tipocadastro" +
                    "                     and tcd.cadastrogeral = tdp.cadastrogeral" +
                    "                     and tcd.guiarecolhimento = tdp.guiarecolhimento" +
                    "                     and tcd.subdivida = tdp.subdivida" +
                    " ) ");
        }

        // The subquery requires at least one other parcel of the same entidade, tipocadastro and
        // cadastrogeral whose situation type is 'A'. The conditions below restrict that other
        // parcel, not tdp.
        if (hasFilterBase()) {
            dtoParams.append("and (exists (" +
                    " select 1" +
                    "                from tribdebitoparcela dpex" +
                    "                left outer join tribdebito tdex on dpex.entidade                 = tdex.entidade" +
                    "                                               and dpex.exercicio                = tdex.exercicio" +
                    "                                               and dpex.tipocadastro             = tdex.tipocadastro" +
                    "                                               and dpex.cadastrogeral            = tdex.cadastrogeral" +
                    "                                               and dpex.guiarecolhimento         = tdex.guiarecolhimento" +
                    "                                               and dpex.subdivida                = tdex.subdivida" +
                    "                left outer join tribsituacaoparcela tspp on tspp.situacaoparcela           = dpex.situacaodebito" +
                    "                left outer join tribtiposituacaoparcela ttspp on ttspp.tiposituacaoparcela = tspp.tiposituacaoparcela" +
                    "               where dpex.entidade = tdp.entidade" +
                    "                 and dpex.tipocadastro = tdp.tipocadastro" +
                    "                 and dpex.cadastrogeral = tdp.cadastrogeral" +
                    "                 and ttspp.tipo = 'A'");

            if (Objects.nonNull(getVencimentoBaseInicial())) {
                dtoParams.append(" and (dpex.datavencimento >= :dataVencimentoBaseInicial) ");
            }

            if (Objects.nonNull(getVencimentoBaseFinal())) {
                dtoParams.append(" and (dpex.datavencimento <= :dataVencimentoBaseFinal)");
            }

            if (org.apache.commons.lang.StringUtils.isNotBlank(getAnoBase())) {
                dtoParams.append(START_AND_FILTER).append(MultiValueFilter.generateFilters(getAnoBase(), "dpex.exercicio")).append(")");
            }

            // The base flags act like the main ones: false adds the restriction, true drops it.
            if (!getProtestadoBase()) {
                dtoParams.append(" and (dpex.idprotesto is null or dpex.idprotesto = 0)");
            }

            if (getJuizoBase()) {
                dtoParams.append(" and (dpex.situacaolegal in (1,2))");
            } else {
                dtoParams.append(" and (dpex.situacaolegal = 1)");
            }

            // parceladoBase false requires the matched parcel's debt to have parcelado 'N'; true
            // accepts any value.
            if (!getParceladoBase()) {
                dtoParams.append(" and (tdex.parcelado = 'N')");
            }

            if (!getReparceladoBase()) {
                dtoParams.append(" and (tdex.reparcelado = 'N')");
            }

            // divida is also applied inside the subquery, but it never switches the subquery on by
            // itself, because hasFilterBase does not check it.
            if (org.apache.commons.lang.StringUtils.isNotBlank(getDivida())) {
                dtoParams.append(START_AND_FILTER).append(MultiValueFilter.generateFilters(getDivida(), "dpex.guiarecolhimento")).append(")");
            }

            // Closes both the exists( and the "and (" that open this block.
            dtoParams.append("))");
        }

        return dtoParams.toString();
    }

    // True when any of the "base" debt criteria is set
    private boolean hasFilterBase() {
        // divida is left out here, so setting it alone never switches the base subquery on.
        return  Objects.nonNull(getVencimentoBaseInicial()) ||
                Objects.nonNull(getVencimentoBaseFinal())   ||
                org.apache.commons.lang.StringUtils.isNotBlank(getAnoBase()) ||
                getProtestadoBase() ||
                getJuizoBase() ||
                getParceladoBase() ||
                getReparceladoBase();
    }
}
