package br.com.ralronex.tributos.ws.rest.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Fields every debt view shares: entity, exercise, cadastro, debt (guia) and sub-debt, the
 * taxpayer and the value.
 */
@Data
public class DebitoGenericDTO {
    private Integer entidade;
    private Integer exercicio;
    private Integer tipoCadastro;
    private Integer cadastroGeral;
    private Integer guiaRecolhimento;
    private String descricaoGuia;
    private Integer subDivida;
    private Long pessoa;
    private String nome;
    private BigDecimal valor = BigDecimal.ZERO;

    public Boolean contemDescricaoGuia() {
        return descricaoGuia != null && !descricaoGuia.isBlank();
    }
}
