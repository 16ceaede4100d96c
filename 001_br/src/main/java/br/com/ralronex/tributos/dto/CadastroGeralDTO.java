package br.com.ralronex.tributos.dto;

import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Resumo do cadastro geral com o endereço do cadastro (campos terminados em "Cadastro"), o
 * contribuinte e, para imóveis, a localização do lote (zona é o setor e data o código do lote).
 */
@Data
@NoArgsConstructor
public class CadastroGeralDTO {

    private Long tipoCadastro;
    private Long cadastroGeral;

    private String cidadeCadastro;
    private String ufCadastro;
    private String bairroCadastro;
    private String tipoLogradouroCadastro;
    private String tipoLogradouroDescricaoCadastro;
    private String logradouroCadastro;
    private String numeroCadastro;
    private String cepCadastro;
    private String complementoCadastro;
    private LocalDate dataInclusao;
    private LocalDate dataAlteracao;

    private Long pessoa;
    private String nome;
    private String nomeFantasia;
    private String cnpjCpf;
    private PessoaDTO pessoaDTO;

    private String complementoLoteCadastro;
    private String zona;
    private String quadra;
    private String data;
    private String inscricaoCadastral;
    private String tipoImovel;

}
