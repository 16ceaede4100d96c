// Stands in for the maker's attorney's office client (br.com.ralronex.procuradoria): the answer to
// a petição sent, with the id the attorney's office gave it.
package br.com.ralronex.procuradoria.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PeticaoProcuradoriaResponseDTO {

    private Long idPeticaoProcuradoria;
}
