/*
 * Holds the filters for a revenue report by tax: a required date range plus optional registration,
 * debt, tax-type and bank-account criteria. getSearch builds a readable summary of all of them,
 * including the dates. getWhereClausule builds SQL conditions from the optional criteria only,
 * leaving the dates out. validaDatas checks the date range, and the bean validation annotations
 * mark both dates as required.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.ContaBancaria;
import br.com.ralronex.tributos.domain.TipoTributo;
import br.com.ralronex.tributos.util.MultiValueFilter;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class FiltroArrecadacaoPorTributoDTO {
    @NotNull(message = "É obrigatório o preenchimento da Data Início.")
    private LocalDate    dataInicio;
    @NotNull(message = "É obrigatório o preenchimento da Data Fim.")
    private LocalDate    dataFim;
    private Long         tipoCadastro;
    /**
     * These text filters are not compared directly; each non-blank one is turned into a condition
     * by MultiValueFilter.
     */
    private String       cadastroGeral;
    private String       anoDivida;
    private String       divida;
    private String       subDivida;
    private TipoTributo  tipoTributo;
    private ContaBancaria contaBancaria;

    /**
     * Both dates must be set, or format fails. For example, with tipoCadastro 3 and no
     * cadastroGeral, the text contains "tipoCadastro: 3 cadastroGeral: ".
     */
    public String getSearch() {
        String search = "dataInicio: " + dataInicio.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                + " dataFim: " + dataFim.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                + " contaBancaria: " + Optional.ofNullable(contaBancaria).map(ContaBancaria::getDescricao).orElse(null)
                + " tipoCadastro: " + tipoCadastro
                + " cadastroGeral: " + cadastroGeral
                + " anoDivida: " + anoDivida
                + " divida: " + divida
                + " subDivida: " + subDivida
                + " tipoTributo: " + Optional.ofNullable(tipoTributo).map(TipoTributo::getDescricao).orElse(null);
        // unset filters are concatenated as "null"; strip them from the text
        search = search.replace("null", "");

        return search;
    }

    private String addAND(String clausula) {
        return " AND " + clausula;
    }

    /**
     * Appends one condition for each filter that is set, in a fixed order, and returns an empty
     * string when none are set. For example, tipoCadastro 2 and a tipoTributo whose id is 5 give "
     * AND DEBITOPARCELARECEITA.TIPOCADASTRO = 2 AND RECEITA.TIPORECEITA = 5". Because the result
     * starts with " AND ", it can only follow another condition.
     */
    public String getWhereClausule() {
        StringBuilder where = new StringBuilder();
        if (Objects.nonNull(tipoCadastro)) {
            where.append(addAND(String.format("DEBITOPARCELARECEITA.TIPOCADASTRO = %d", tipoCadastro)));
        }

        // Empty or whitespace-only text is skipped, so it never yields an empty condition.
        if (StringUtils.isNotBlank(cadastroGeral)) {
            where.append(addAND(MultiValueFilter.generateFilters(cadastroGeral, "DEBITOPARCELARECEITA.CADASTROGERAL")));
        }

        if (StringUtils.isNotBlank(anoDivida)) {
            where.append(addAND(MultiValueFilter.generateFilters(anoDivida, "DEBITOPARCELARECEITA.EXERCICIO")));
        }

        if (StringUtils.isNotBlank(divida)) {
            where.append(addAND(MultiValueFilter.generateFilters(divida, "DEBITOPARCELARECEITA.GUIARECOLHIMENTO")));
        }

        if (StringUtils.isNotBlank(subDivida)) {
            where.append(addAND(MultiValueFilter.generateFilters(subDivida, "DEBITOPARCELARECEITA.SUBDIVIDA")));
        }

        if (Objects.nonNull(tipoTributo)) {
            where.append(addAND(String.format("RECEITA.TIPORECEITA = %d", tipoTributo.getId())));
        }

        // The filter uses the account's own contaBancaria number, not its description.
        if (Objects.nonNull(contaBancaria)) {
            where.append(addAND(String.format("CONTABANCARIA.CONTABANCARIA = %d", contaBancaria.getContaBancaria())));
        }

        return where.toString();
    }

    /**
     * Both dates must be set before calling. Equal dates pass, and only a start date later than
     * the end date raises the validation exception.
     */
    public void validaDatas() {
        if (dataInicio.isAfter(dataFim)) {
            throw new EloValidationException("Intervalo de datas inválido, favor corrija para prosseguir.");
        }
    }
}
