package br.com.ralronex.tributos.dto;

import lombok.Data;

/**
 * Proprietário ou sócio de um cadastro, lido das consultas de responsáveis; responsavel marca o
 * responsável principal.
 */
@Data
public class CadastroGeralResponsavelDTO {

    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long pessoa;
    private String nome;
    private String cnpjCpf;
    private Boolean responsavel = Boolean.FALSE;

}
