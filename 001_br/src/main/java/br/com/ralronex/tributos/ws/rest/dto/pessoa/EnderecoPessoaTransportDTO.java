package br.com.ralronex.tributos.ws.rest.dto.pessoa;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * List of addresses of a person, wrapped as the AISE web service expects.
 */
@Data
public class EnderecoPessoaTransportDTO {
    private List<EnderecoPessoaRequestDTO> items = new ArrayList<>();
}
