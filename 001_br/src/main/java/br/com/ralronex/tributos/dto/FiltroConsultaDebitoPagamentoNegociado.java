/*
 * Extends the negotiated payment filter with due dates, year, debt and legal status, and turns
 * them into a where-clause fragment with no leading "and".
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.util.MultiValueFilter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * Filtro da consulta dos débitos que podem entrar num pagamento negociado.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FiltroConsultaDebitoPagamentoNegociado extends FiltroPagamentoNegociadoDTO {

    private Long exercicioFormaPagamento;
    private LocalDate dataVencimentoInicial;
    private LocalDate dataVencimentoFinal;
    private String ano;
    private String divida;
    private Long situacaoLegal;

    /**
     * Condições sobre os aliases td (débito) e tdp (parcela), unidas por "and". As datas de
     * vencimento entram como os parâmetros :DATAVENCIMENTOINICIAL e :DATAVENCIMENTOFINAL.
     */
    public String generateWhereClause() {
        List<String> filtros = new ArrayList<>();
        // The two cadastro conditions from the parent are always emitted, so the caller must set
        // tipoCadastro and cadastroGeral first.
        filtros.add(String.format("td.tipocadastro = %d", getTipoCadastro()));
        filtros.add(String.format("td.cadastrogeral = %d", getCadastroGeral()));
        // Each date condition appears only when its field is set, so the caller binds the matching
        // parameter only in that case.
        if (Objects.nonNull(dataVencimentoInicial)) {
            filtros.add("tdp.datavencimento >= :DATAVENCIMENTOINICIAL");
        }
        if (Objects.nonNull(dataVencimentoFinal)) {
            filtros.add("tdp.datavencimento <= :DATAVENCIMENTOFINAL");
        }
        if (StringUtils.isNotBlank(ano)) {
            filtros.add(MultiValueFilter.generateFilters(ano, "td.exercicio"));
        }
        if (StringUtils.isNotBlank(divida)) {
            filtros.add(MultiValueFilter.generateFilters(divida, "td.guiarecolhimento"));
        }
        if (Objects.nonNull(situacaoLegal)) {
            filtros.add(String.format("tdp.situacaolegal = %d", situacaoLegal));
        }
        // Example: tipoCadastro 1, cadastroGeral 42 and situacaoLegal 3 yield "td.tipocadastro = 1
        // and td.cadastrogeral = 42 and tdp.situacaolegal = 3".
        return String.join(" and ", filtros);
    }
}
