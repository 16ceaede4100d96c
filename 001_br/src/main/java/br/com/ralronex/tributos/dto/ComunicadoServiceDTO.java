package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.TipoNotificacaoComunicado;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Pedido de geração de comunicado por um job. identificador leva os parâmetros que identificam a
 * origem (por exemplo "id" da consulta de débito, "livro", "entidade", "exercicio"), em geral
 * como texto.
 */
@Data
public class ComunicadoServiceDTO {

    private Map<String, Object> identificador = new HashMap<>();
    private TipoNotificacaoComunicado tipoNotificacao;
    private String descricao;
    private LocalDate dataGeracao;
    private LocalDate dataValidade;
    private String usuario;

}
