package br.com.ralronex.tributos.dto;

import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Contribuinte com endereço e contato em campos planos, como a tela de cadastro avulso e as
 * integrações o enviam. tipoPessoa é o código "F" ou "J".
 */
@Data
@NoArgsConstructor
public class PessoaDTO {

    private Long pessoa;
    private String tipoPessoa;
    private String nome;
    private String nomeFantasia;
    private String cnpjCpf;
    private String activeFormOrigem;

    private String rg;
    private String rgOrgaoEmissor;
    private String rgUf;
    private LocalDate rgDataEmissao;

    private String logradouro;
    private String bairro;
    private String numero;
    private String complemento;
    private String cidade;
    private String uf;
    private String cep;
    private Long codigoCidadeAise;
    private Long codigoBairroAise;
    private Long codigoLogradouroAise;
    private Long codigoTipoLogradouroAise;

    private String email;
    private String celular;

}
