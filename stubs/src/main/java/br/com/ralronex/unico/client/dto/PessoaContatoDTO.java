// Stands in for the maker's shared registry client (br.com.ralronex.unico): a contact of a person.
package br.com.ralronex.unico.client.dto;

import lombok.Data;

@Data
public class PessoaContatoDTO {

    private Boolean principal;
    private ContatoDTO contato;
}
