package br.com.ralronex.tributos.dto;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Concessão de desconto a uma sequência do arquivo de baixa automática, com o motivo de dedução.
 */
@Data
public class AtualizaMotivoDeducaoDTO {

    @NotNull
    private Long entidade;
    @NotNull
    private Long exercicio;
    @NotNull
    private Long lote;
    @NotNull
    private Long sequencia;
    @NotNull
    private Long motivoDeducao;

}
