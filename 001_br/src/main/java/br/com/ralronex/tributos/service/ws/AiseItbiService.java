/*
 * Declares ITBI operations on the AISE: transfer and cancellation take the ITBI id and the user,
 * cancellation also a note and a Long motivoDesconto of the same type getMotivoDesconto returns
 * per ITBI, and boletos are generated from a sequence id.
 */
package br.com.ralronex.tributos.service.ws;

import br.com.ralronex.tributos.dto.BloquetoDTO;
import br.com.ralronex.tributos.dto.GerarDebitoRequestDTO;
import br.com.ralronex.tributos.dto.GerarDebitoResponseDTO;

/**
 * ITBI operations done through the AISE: transfer, cancellation, debt and boleto generation.
 */
public interface AiseItbiService {

	void transferir(Long idItbi, String usuario);

	void cancelar(Long idItbi, String usuario, String obsCancelamento, Long motivoDesconto);

	Long getMotivoDesconto(Long idItbi);

	GerarDebitoResponseDTO gerarDebito(Long id, GerarDebitoRequestDTO gerarDebitoRequestDTO);

	BloquetoDTO gerarBloqueto(Long idSequencia, String usuario);
}
