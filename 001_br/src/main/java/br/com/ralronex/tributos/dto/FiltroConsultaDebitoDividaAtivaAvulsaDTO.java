package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.util.MultiValueFilter;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Filtro da consulta de débitos para certidão de dívida ativa avulsa. Os valores entram no SQL
 * como literais, pois a consulta não recebe parâmetros.
 */
@Data
public class FiltroConsultaDebitoDividaAtivaAvulsaDTO {

    private Long tipoCadastro;
    private Long cadastroGeral;
    private String exercicio;
    private String divida;
    private String subDivida;
    private String parcela;

    /**
     * Condições sobre td (débito) e tdp (parcela), cada uma iniciada por " and ".
     */
    public String generateWhere() {
        StringBuilder where = new StringBuilder();
        if (Objects.nonNull(tipoCadastro)) {
            where.append(String.format(" and td.tipocadastro = %d", tipoCadastro));
        }
        if (Objects.nonNull(cadastroGeral)) {
            where.append(String.format(" and td.cadastrogeral = %d", cadastroGeral));
        }
        if (StringUtils.isNotBlank(exercicio)) {
            where.append(" and ").append(MultiValueFilter.generateFilters(exercicio, "td.exercicio"));
        }
        if (StringUtils.isNotBlank(divida)) {
            where.append(" and ").append(MultiValueFilter.generateFilters(divida, "td.guiarecolhimento"));
        }
        if (StringUtils.isNotBlank(subDivida)) {
            where.append(" and ").append(MultiValueFilter.generateFilters(subDivida, "td.subdivida"));
        }
        if (StringUtils.isNotBlank(parcela)) {
            where.append(" and ").append(MultiValueFilter.generateFilters(parcela, "tdp.parcela"));
        }
        return where.toString();
    }
}
