package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Linha da consulta de carnês: chave, cadastro, contribuinte, situação e totais dos boletos.
 */
@Data
public class CarneRowDTO {

    private Long entidade;
    private Long exercicio;
    private Long carne;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long pessoa;
    private String nomePessoa;
    private LocalDate dataEmissao;
    private String situacaoCarne;
    private Long quantidadeBoletos;
    private BigDecimal valorTotal;

}
