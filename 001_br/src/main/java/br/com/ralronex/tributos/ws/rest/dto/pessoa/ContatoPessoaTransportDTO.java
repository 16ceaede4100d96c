package br.com.ralronex.tributos.ws.rest.dto.pessoa;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * List of contacts of a person, wrapped as the AISE web service expects.
 */
@Data
public class ContatoPessoaTransportDTO {
    private List<ContatoPessoaRequestDTO> items = new ArrayList<>();
}
