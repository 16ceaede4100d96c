/*
 * Contract for operations on ITBI guides: creating one from a request DTO, finding it by its
 * sequence id or by the debit it belongs to, changing its situation to transferred, printing the
 * exemption term and adding observations.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.ImobiliarioItbi;
import br.com.ralronex.tributos.dto.DebitoIdDTO;
import br.com.ralronex.tributos.dto.IdItbiDTO;
import br.com.ralronex.tributos.dto.ImprimirRelatorioDTO;
import br.com.ralronex.tributos.dto.itbi.ImobiliarioItbiDTO;
import br.com.ralronex.tributos.ws.rest.dto.ImobiliarioItbiObsDTO;

import java.util.List;

/**
 * Guias de ITBI dos imóveis.
 */
public interface ItbiService {

    ImobiliarioItbi gerarItbi(ImobiliarioItbiDTO dto);

    /**
     * Receives and returns a list of ITBI id DTOs, so callers pass ids in and read the result back
     * as ids.
     */
    List<IdItbiDTO> verificarPagos(List<IdItbiDTO> listIdItbi);

    ImobiliarioItbi findImobiliarioItbiById(Long idSequencia);

    ImobiliarioItbi findImobiliarioItbiByDebito(DebitoIdDTO debitoIdDTO);

    ImobiliarioItbi atualizaSituacaoItbiParaTransferido(ImobiliarioItbi imobiliarioItbi);

    ImprimirRelatorioDTO printTermoIsencao(ImobiliarioItbiDTO imobiliarioItbiDTO);

    ImobiliarioItbiObsDTO novaObservacao(Long idItbi, ImobiliarioItbiObsDTO obsDTO);
}
