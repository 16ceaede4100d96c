package br.com.ralronex.tributos.repository;

import br.com.ralronex.tributos.dto.ConsultaDebitoItemDTO;
import br.com.ralronex.tributos.dto.ConsultaDebitoValoresDTO;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Results of a stored debt query, implemented with plain SQL in ConsultaDebitoRepositoryImpl.
 */
public interface ConsultaDebitoCustomRepository {

	ConsultaDebitoValoresDTO getResumo(Long idConsulta);

	Page<ConsultaDebitoItemDTO> findDebitos(Long idConsulta, String tipoAgrupamento, Pageable pageable);
}
