package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.MotivoDeducao;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Estorno da inscrição em dívida ativa de um livro inteiro ou de um registro (sequencia) dele,
 * com o motivo usado para cancelar os débitos englobados.
 */
@Data
public class LivroParcelaEstornoDTO {

    @NotNull
    private Long entidade;
    @NotNull
    private Long exercicio;
    @NotNull
    private Long livro;
    private Long sequencia;
    private MotivoDeducao motivoDeducao;

}
