// Stands in for the maker's shared registry client (br.com.ralronex.unico): a person of the registry.
package br.com.ralronex.unico.client.dto;

import java.util.List;

import lombok.Data;

@Data
public class PessoaDTO {

    private Long id;
    /**
     * "F" (física) or "J" (jurídica).
     */
    private String tipoPessoa;
    private String cnpjCpf;
    private String nome;
    private String nomeFantasia;
    private Boolean contribuinte;
    private Boolean inativo;
    private PessoaRg rg;
    private List<PessoaContatoDTO> contatos;
    private List<PessoaEnderecoDTO> enderecos;
}
