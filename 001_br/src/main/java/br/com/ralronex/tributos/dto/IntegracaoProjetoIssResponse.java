package br.com.ralronex.tributos.dto;

import lombok.Data;

/**
 * Projeto de construção civil como a integração do ISS o consulta: chave, ART, opção de
 * pagamento, responsável técnico e endereço da obra.
 */
@Data
public class IntegracaoProjetoIssResponse {

    private Long entidade;
    private Long exercicio;
    private Long projeto;
    private String art;
    private Long opcaoPagamento;
    private PessoaDTO responsavel;
    private EnderecoResumidoResponse endereco;

}
