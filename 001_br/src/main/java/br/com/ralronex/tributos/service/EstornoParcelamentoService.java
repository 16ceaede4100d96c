/*
 * Contract for listing the estorno rows of one parcelamento by its id.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.dto.parcelamento.EstornoParcelamentoRowDTO;

import java.util.List;

public interface EstornoParcelamentoService {
    List<EstornoParcelamentoRowDTO> findByIdParcelamento(Long idParcelamento);
}
