// Stands in for the maker's attorney's office client (br.com.ralronex.procuradoria): the body sent
// to the attorney's office.
package br.com.ralronex.procuradoria.dto;

import lombok.Data;

@Data
public class PeticaoProcuradoriaRequestDTO {

    private PeticaoProcuradoriaDTO peticaoProcuradoriaDTO;
}
