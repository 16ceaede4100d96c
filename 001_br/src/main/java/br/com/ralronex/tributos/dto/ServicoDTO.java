package br.com.ralronex.tributos.dto;

import lombok.Data;

/**
 * Serviço (item da lista de serviços do ISS) de uma entidade e exercício.
 */
@Data
public class ServicoDTO {

    private Long id;
    private Long entidade;
    private Long exercicio;
    private Long servico;
    private String descricao;

}
