/*
 * Plain Lombok @Data row with no logic. Rows are built with the no-arg constructor and filled
 * through setters, and any field not set stays null.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.core.enumerable.common.TipoPessoa;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Linha da busca de cadastros do atendimento: cadastro, endereço, contribuinte e responsável,
 * mais a localização do imóvel, da propriedade rural ou a situação da empresa conforme o tipo.
 */
@Data
@NoArgsConstructor
public class EnderecoCadastroGeralDTO {

    private Long idCadastro;
    private Long tipoCadastro;
    private Long cadastroGeral;
    /**
     * Held as a Long, so a CEP with leading zeros loses them and needs padding back to eight
     * digits when shown as text.
     */
    private Long cep;
    private String numero;
    private String complemento;
    private String cidade;
    private String unidadeFederacao;
    private String bairro;
    private String tipoLogradouro;
    private String logradouro;
    private String enderecoCompleto;

    private Long codigoPessoa;
    private String pessoaNome;
    private String cnpjCpf;
    /**
     * TipoPessoa is the shared enum from the core module, used for both the contribuinte and the
     * responsável.
     */
    private TipoPessoa tipoPessoa;
    private String rg;

    private Long codigoPessoaResponsavel;
    private String pessoaNomeResponsavel;
    private String cnpjCpfResponsavel;
    private TipoPessoa tipoPessoaResponsavel;

    private String setor;
    private String setorDescricao;
    private String quadra;
    private String lote;
    private String unidade;
    private String distrito;
    private String distritoDescricao;
    private String quadricula;
    private String quadraFiscalizacao;
    private String loteFiscalizacao;
    private String tipoImovel;
    private String tipoLote;
    private String complementoLote;
    private String situacao;

    private String nomePropriedade;

    private String situacaoAtual;

    private Boolean vencido;

}
