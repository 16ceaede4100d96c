package br.com.ralronex.tributos.ws.rest.dto.pessoa;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * One contact of a person as the AISE web service takes it.
 */
@Data
public class ContatoPessoaRequestDTO {
    @JsonProperty("ClassName")
    private String className = "TContatoPessoaXML";

    private String nome;
    private String email;
    private String telefoneCelular;
    private String telefoneResidencial;
    private String telefoneComercial;
    private String telefoneFax;
    private String homePage;
}
