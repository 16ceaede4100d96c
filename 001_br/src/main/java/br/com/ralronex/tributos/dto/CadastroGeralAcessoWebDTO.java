package br.com.ralronex.tributos.dto;

import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cadastro como o portal do contribuinte o mostra, com o CPF/CNPJ mascarado. Para mobiliário,
 * situacao é a situação da empresa e vêm os dados do alvará; para imobiliário, situacao é o
 * registro de situação e situacaoCadastro a situação do imóvel.
 */
@Data
@NoArgsConstructor
public class CadastroGeralAcessoWebDTO {

    private Long idCadastro;
    private Long tipoCadastro;
    private String descTipoCadastro;
    private Long cadastroGeral;
    private Long idPessoa;
    private String nome;
    private String cnpjCpf;
    private String endereco;
    private String cidadeUf;
    private Long cep;

    private Long situacao;
    private Long situacaoCadastro;
    private String descSituacao;

    private String regimeFiscal;
    private Long numeroAlvara;
    private Long exercicioAlvara;
    private String atividadePrincipal;
    private String observacaoAlvara;
    private LocalDate dataAbertura;
    private LocalDate dataEncerramento;
    private LocalDate dataValidadeAlvara;
    private LocalDate dataUltimaFiscalizacao;

}
