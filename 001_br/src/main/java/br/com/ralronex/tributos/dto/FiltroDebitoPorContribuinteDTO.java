/*
 * Holds the filter for a taxpayer's open debts and turns it into condition text that the caller
 * appends after its own where clause. Only criteria that are set produce text. The two due dates
 * appear as named parameters, which the caller must bind when they are non-null, while registries,
 * legal status and the year and debt texts go straight into the string.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.util.MultiValueFilter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Filtro dos débitos em aberto de um contribuinte (super boleto).
 */
@Data
public class FiltroDebitoPorContribuinteDTO {

    private List<CadastroGeralResumidoDTO> cadastros = new ArrayList<>();
    private LocalDate dataVencimentoInicial;
    private LocalDate dataVencimentoFinal;
    private String ano;
    private String divida;
    private Long situacaoLegal;

    /**
     * Condições sobre td (débito) e tdp (parcela), cada uma iniciada por " and ". As datas de
     * vencimento entram como :datavencimentoinicial e :datavencimentofinal; sem filtro, devolve
     * texto vazio.
     */
    public String buildFilter() {
        StringBuilder filtro = new StringBuilder();
        if (!cadastros.isEmpty()) {
            List<String> filtroCadastros = new ArrayList<>();
            // Each registry becomes a type-and-id pair, and all pairs are joined by or inside one
            // group, e.g. two registries give and ((td.tipocadastro = 1 and td.cadastrogeral = 10)
            // or (...)).
            cadastros.forEach(cadastro -> filtroCadastros.add(String.format("(td.tipocadastro = %d and td.cadastrogeral = %d)",
                    cadastro.getTipoCadastro().getValue(), cadastro.getCadastroGeral())));
            filtro.append(" and (").append(String.join(" or ", filtroCadastros)).append(")");
        }
        // Both due-date bounds are inclusive and independent, so either one may be set alone.
        if (Objects.nonNull(dataVencimentoInicial)) {
            filtro.append(" and tdp.datavencimento >= :datavencimentoinicial");
        }
        if (Objects.nonNull(dataVencimentoFinal)) {
            filtro.append(" and tdp.datavencimento <= :datavencimentofinal");
        }
        if (StringUtils.isNotBlank(ano)) {
            filtro.append(" and ").append(MultiValueFilter.generateFilters(ano, "td.exercicio"));
        }
        if (StringUtils.isNotBlank(divida)) {
            filtro.append(" and ").append(MultiValueFilter.generateFilters(divida, "td.guiarecolhimento"));
        }
        if (Objects.nonNull(situacaoLegal)) {
            filtro.append(String.format(" and tdp.situacaolegal = %d", situacaoLegal));
        }
        return filtro.toString();
    }
}
