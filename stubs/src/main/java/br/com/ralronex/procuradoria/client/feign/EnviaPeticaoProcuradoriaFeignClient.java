// Stands in for the maker's attorney's office client (br.com.ralronex.procuradoria): sends a
// grouped petição to the attorney's office. EnviaPeticaoProcuradoriaLocal receives it in-process.
package br.com.ralronex.procuradoria.client.feign;

import br.com.ralronex.procuradoria.dto.PeticaoProcuradoriaRequestDTO;
import br.com.ralronex.procuradoria.dto.PeticaoProcuradoriaResponseDTO;

public interface EnviaPeticaoProcuradoriaFeignClient {

    PeticaoProcuradoriaResponseDTO saveArquivoPeticaoCdaAgrupado(PeticaoProcuradoriaRequestDTO request);
}
