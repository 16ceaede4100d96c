package br.com.ralronex.tributos.dto;

import lombok.Data;

/**
 * Cadastro e contribuinte a notificar, lido pelos jobs de comunicado. id é a origem (consulta de
 * débito, livro...). Os nomes seguem as colunas das consultas (tipocadastro, cadastrogeral).
 */
@Data
public class ComunicadoDebitoConsultaDTO {

    private Long id;
    private Long entidade;
    private Long exercicio;
    private Long idCadastro;
    private Long tipocadastro;
    private Long cadastrogeral;
    private Long codigoPessoa;
    private String nomePessoa;

}
