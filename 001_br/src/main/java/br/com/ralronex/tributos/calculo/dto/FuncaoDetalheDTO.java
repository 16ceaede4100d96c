package br.com.ralronex.tributos.calculo.dto;

import lombok.Data;

/**
 * A function (or value table) offered to the script editor's auto-completion.
 */
@Data
public class FuncaoDetalheDTO {
    private String nome;
    private String descricao;
    private Integer numeroParametros;
    private String nomeParametros;
}
