package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.tributos.calculo.dto.CalculoGeracaoLoteDTO;
import br.com.ralronex.tributos.calculo.dto.LoteItemDTO;

import java.util.Set;

/**
 * Selection of the calculated cadastros for print lots, implemented in plain SQL in
 * CalculoGeracaoLoteRepositoryImpl.
 */
public interface CalculoGeracaoLoteRepositoryCustom {

    Set<LoteItemDTO> loadItensLoteImpressao(CalculoGeracaoLoteDTO calculoGeracaoLoteDTO);
}
