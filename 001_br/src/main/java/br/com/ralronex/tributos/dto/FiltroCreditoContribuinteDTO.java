/*
 * Turns the search fields into a JPQL where clause plus a matching map of date parameters. Both
 * come from the same fields, so every date placeholder in the clause has an entry in the map. The
 * caller takes the text from buildFiltro and binds each getFiltroDatas entry by name.
 */
package br.com.ralronex.tributos.dto;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

/**
 * Filtro da pesquisa de créditos do contribuinte. Os números entram como literais; as datas, como
 * parâmetros nomeados que getFiltroDatas devolve.
 */
@Data
public class FiltroCreditoContribuinteDTO {

    private Long entidade;
    private Long exercicio;
    private Long creditoContribuinte;
    private Long lote;
    private Long exercicioLote;
    private Long sequenciaArquivo;
    private Long contaBancaria;
    private LocalDate dataMovimentoInicial;
    private LocalDate dataMovimentoFinal;
    private LocalDate dataPagamentoInicial;
    private LocalDate dataPagamentoFinal;

    /**
     * Condições JPQL sobre o alias credito (e contaBancaria), unidas por "and". Sem filtro,
     * devolve "1 = 1".
     */
    public String buildFiltro() {
        List<String> filtros = new ArrayList<>();
        // Seeding with "1 = 1" gives the join a first term in every case and keeps the result from
        // ever being an empty string.
        filtros.add("1 = 1");
        if (Objects.nonNull(entidade)) {
            filtros.add(String.format("credito.id.entidade = %d", entidade));
        }
        if (Objects.nonNull(exercicio)) {
            filtros.add(String.format("credito.id.exercicio = %d", exercicio));
        }
        if (Objects.nonNull(creditoContribuinte)) {
            filtros.add(String.format("credito.id.creditoContribuinte = %d", creditoContribuinte));
        }
        if (Objects.nonNull(lote)) {
            filtros.add(String.format("credito.lote.id.lote = %d", lote));
        }
        if (Objects.nonNull(exercicioLote)) {
            filtros.add(String.format("credito.lote.id.exercicio = %d", exercicioLote));
        }
        if (Objects.nonNull(sequenciaArquivo)) {
            filtros.add(String.format("credito.sequenciaArquivo = %d", sequenciaArquivo));
        }
        if (Objects.nonNull(contaBancaria)) {
            // Refers to a separate contaBancaria alias, which the query must join.
            filtros.add(String.format("contaBancaria.id = %d", contaBancaria));
        }
        // Date conditions reuse the map's keys, so their names and order match the parameters to
        // bind.
        getFiltroDatas().keySet().forEach(parametro -> filtros.add(condicaoData(parametro)));
        // Example: with entidade 5 and only dataPagamentoFinal set, the result is "1 = 1 and
        // credito.id.entidade = 5 and credito.dataPagamento <= :dataPagamentoFinal".
        return String.join(" and ", filtros);
    }

    /**
     * Parâmetros de data preenchidos, pelo nome usado em buildFiltro.
     */
    public Map<String, LocalDate> getFiltroDatas() {
        // LinkedHashMap keeps insertion order, so conditions always come out with movement dates
        // first, then payment dates.
        Map<String, LocalDate> datas = new LinkedHashMap<>();
        if (Objects.nonNull(dataMovimentoInicial)) {
            datas.put("dataMovimentoInicial", dataMovimentoInicial);
        }
        if (Objects.nonNull(dataMovimentoFinal)) {
            datas.put("dataMovimentoFinal", dataMovimentoFinal);
        }
        if (Objects.nonNull(dataPagamentoInicial)) {
            datas.put("dataPagamentoInicial", dataPagamentoInicial);
        }
        if (Objects.nonNull(dataPagamentoFinal)) {
            datas.put("dataPagamentoFinal", dataPagamentoFinal);
        }
        return datas;
    }

    /**
     * The column comes from the name's prefix and the operator from its suffix:
     * dataMovimentoInicial gives "credito.dataMovimento >= :dataMovimentoInicial". Any name not
     * starting with dataMovimento maps to dataPagamento.
     */
    private static String condicaoData(String parametro) {
        String campo = parametro.startsWith("dataMovimento") ? "credito.dataMovimento" : "credito.dataPagamento";
        String operador = parametro.endsWith("Inicial") ? ">=" : "<=";
        return String.format("%s %s :%s", campo, operador, parametro);
    }
}
