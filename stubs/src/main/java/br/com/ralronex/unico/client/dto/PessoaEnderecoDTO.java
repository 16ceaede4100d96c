// Stands in for the maker's shared registry client (br.com.ralronex.unico): an address of a person.
package br.com.ralronex.unico.client.dto;

import lombok.Data;

@Data
public class PessoaEnderecoDTO {

    private EnderecoDTO endereco = new EnderecoDTO();
}
