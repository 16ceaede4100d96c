// Stands in for the maker's shared registry client (br.com.ralronex.unico): a contact (e-mail, phones).
package br.com.ralronex.unico.client.dto;

import lombok.Data;

@Data
public class ContatoDTO {

    private String nome;
    private String email;
    private String telefoneComercial;
    private String telefoneFax;
    private String telefoneResidencial;
    private String telefoneCelular;
    private String homePage;
}
