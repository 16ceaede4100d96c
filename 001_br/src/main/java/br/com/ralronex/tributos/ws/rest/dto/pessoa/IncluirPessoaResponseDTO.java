package br.com.ralronex.tributos.ws.rest.dto.pessoa;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Answer of the AISE web service to the inclusion of a person: the code of the new person.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncluirPessoaResponseDTO {
    private Long pessoa;
    private String mensagem;
}
