/*
 * Collects the criteria of a payment search and turns them into JPQL condition text for a query
 * that must already declare the aliases pagamento, lote, boleto, pessoa, pagamentosDebito and
 * debitoParcela. buildFiltro and getFiltroDatas work as a pair: the four dates appear in the text
 * only as named parameters, and getFiltroDatas returns exactly those names for the dates that are
 * set. The caller therefore binds each map entry to the query built from the same instance. Text
 * criteria go through MultiValueFilter, while pessoa, tipoCadastro and estornado are formatted in
 * as literals.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.util.MultiValueFilter;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Filtro da pesquisa de pagamentos. Números entram como literais (aceitando vários valores); as
 * datas, como parâmetros nomeados que getFiltroDatas devolve.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class FiltroPagamentoDTO {

    /**
     * Kept as text so MultiValueFilter receives the value as entered; a blank value adds no
     * condition.
     */
    private String pagamento;

    private String exercicioPagamento;

    private String lote;

    private String exercicioLote;

    private String boleto;

    private String exercicioBoleto;

    /**
     * A single numeric criterion written with %d; null adds no condition.
     */
    private Long pessoa;

    private Long tipoCadastro;

    private String cadastroGeral;

    private String exercicioDebito;

    private String divida;

    private String subDivida;

    private String parcela;

    /**
     * Null leaves the reversal status unrestricted, while true or false filters on it.
     */
    private Boolean estornado;

    private LocalDate dataPagamentoInicial;

    private LocalDate dataPagamentoFinal;

    private LocalDate dataMovimentoInicial;

    private LocalDate dataMovimentoFinal;

    /**
     * Every condition goes through here, so the result always begins with and and can follow an
     * existing where condition directly.
     */
    private String addAND(String clausula) {
        return " and " + clausula;
    }

    /**
     * Condições JPQL sobre os aliases pagamento, lote, boleto, pessoa, pagamentosDebito e
     * debitoParcela, cada uma iniciada por " and "; sem filtro, texto vazio.
     */
    public String buildFiltro() {
        StringBuilder filtro = new StringBuilder();

        if (StringUtils.isNotBlank(pagamento))
            filtro.append(addAND(MultiValueFilter.generateFilters(pagamento, "pagamento.id.pagamento")));
        if (StringUtils.isNotBlank(exercicioPagamento))
            filtro.append(addAND(MultiValueFilter.generateFilters(exercicioPagamento, "pagamento.id.exercicioPagamento")));
        if (StringUtils.isNotBlank(lote))
            filtro.append(addAND(MultiValueFilter.generateFilters(lote, "lote.id.lote")));
        if (StringUtils.isNotBlank(exercicioLote))
            filtro.append(addAND(MultiValueFilter.generateFilters(exercicioLote, "lote.id.exercicio")));
        if (StringUtils.isNotBlank(boleto))
            filtro.append(addAND(MultiValueFilter.generateFilters(boleto, "boleto.bloqueto")));
        if (StringUtils.isNotBlank(exercicioBoleto))
            filtro.append(addAND(MultiValueFilter.generateFilters(exercicioBoleto, "boleto.exercicioBloqueto")));
        // Formatting the Long with %d gives, e.g., pessoa.id=42.
        if (Objects.nonNull(pessoa))
            filtro.append(addAND(String.format("pessoa.id=%d", pessoa)));
        if (Objects.nonNull(tipoCadastro))
            filtro.append(addAND(String.format("debitoParcela.id.tipoCadastro=%d", tipoCadastro)));
        if (StringUtils.isNotBlank(cadastroGeral))
            filtro.append(addAND(MultiValueFilter.generateFilters(cadastroGeral, "debitoParcela.id.cadastroGeral")));
        if (StringUtils.isNotBlank(exercicioDebito))
            filtro.append(addAND(MultiValueFilter.generateFilters(exercicioDebito, "debitoParcela.id.exercicio")));
        if (StringUtils.isNotBlank(divida))
            filtro.append(addAND(MultiValueFilter.generateFilters(divida, "debitoParcela.id.divida")));
        if (StringUtils.isNotBlank(subDivida))
            filtro.append(addAND(MultiValueFilter.generateFilters(subDivida, "debitoParcela.id.subDivida")));
        if (StringUtils.isNotBlank(parcela))
            filtro.append(addAND(MultiValueFilter.generateFilters(parcela, "debitoParcela.id.parcela")));
        // %s on a Boolean writes its text, e.g. pagamentosDebito.estorno=false.
        if (Objects.nonNull(estornado))
            filtro.append(addAND(String.format("pagamentosDebito.estorno=%s", estornado)));
        // These parameter names must match the keys put in getFiltroDatas; renaming only one side
        // leaves a parameter in the query with no value bound to it.
        if (Objects.nonNull(dataPagamentoInicial))
            filtro.append(addAND("pagamento.dataPagamento >= :dataPagamentoInicial"));
        if (Objects.nonNull(dataPagamentoFinal))
            filtro.append(addAND("pagamento.dataPagamento <= :dataPagamentoFinal"));
        if (Objects.nonNull(dataMovimentoInicial))
            filtro.append(addAND("pagamento.dataMovimento >= :dataMovimentoInicial"));
        if (Objects.nonNull(dataMovimentoFinal))
            filtro.append(addAND("pagamento.dataMovimento <= :dataMovimentoFinal"));

        // Empty when no criterion is set, so appending it leaves the caller's query unchanged.
        return filtro.toString();
    }

    /**
     * Datas preenchidas, pelo nome do parâmetro usado em buildFiltro.
     */
    public Map<String, LocalDate> getFiltroDatas() {
        // LinkedHashMap keeps insertion order, which follows the order of the date conditions in
        // buildFiltro.
        Map<String, LocalDate> datas = new LinkedHashMap<>();
        if (Objects.nonNull(dataPagamentoInicial))
            datas.put("dataPagamentoInicial", dataPagamentoInicial);
        if (Objects.nonNull(dataPagamentoFinal))
            datas.put("dataPagamentoFinal", dataPagamentoFinal);
        if (Objects.nonNull(dataMovimentoInicial))
            datas.put("dataMovimentoInicial", dataMovimentoInicial);
        if (Objects.nonNull(dataMovimentoFinal))
            datas.put("dataMovimentoFinal", dataMovimentoFinal);
        // Null dates are never put in the map, so each key matches a parameter present in the
        // text; the map is empty when no date is set.
        return datas;
    }
}
