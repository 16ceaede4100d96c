// Stands in for the maker's shared registry client (br.com.ralronex.unico): an address of the registry.
package br.com.ralronex.unico.client.dto;

import lombok.Data;

@Data
public class EnderecoDTO {

    private Long cep;
    private String numero;
    private String complemento;
    private CidadeDTO cidade;
    private BairroDTO bairro;
    private LogradouroDTO logradouro;
}
