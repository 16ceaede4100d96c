package br.com.ralronex.tributos.dto;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Troca do nosso número de uma sequência do arquivo de baixa automática.
 */
@Data
public class AtualizaNossoNumeroDTO {

    @NotNull
    private Long entidade;
    @NotNull
    private Long exercicio;
    @NotNull
    private Long lote;
    @NotNull
    private Long sequencia;
    @NotBlank
    private String nossoNumero;

}
