package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.util.MultiValueFilter;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Filtro da consulta de carnês. A entidade vai como parâmetro (:entidade); os demais campos entram
 * como condições literais sobre o alias carne.
 */
@Data
public class FiltroConsultaCarneDTO {

    private Long entidade;
    private String exercicio;
    private String carne;
    private Long tipoCadastro;
    private String cadastroGeral;

    private String addAND(String clausula) {
        return " and " + clausula;
    }

    /**
     * Cada condição começa por " and "; sem filtro, texto vazio.
     */
    public String buildFiltro() {
        StringBuilder filtro = new StringBuilder();
        if (StringUtils.isNotBlank(exercicio)) {
            filtro.append(addAND(MultiValueFilter.generateFilters(exercicio, "carne.exercicio")));
        }
        if (StringUtils.isNotBlank(carne)) {
            filtro.append(addAND(MultiValueFilter.generateFilters(carne, "carne.carne")));
        }
        if (Objects.nonNull(tipoCadastro)) {
            filtro.append(addAND(String.format("carne.tipocadastro = %d", tipoCadastro)));
        }
        if (StringUtils.isNotBlank(cadastroGeral)) {
            filtro.append(addAND(MultiValueFilter.generateFilters(cadastroGeral, "carne.cadastrogeral")));
        }
        return filtro.toString();
    }
}
