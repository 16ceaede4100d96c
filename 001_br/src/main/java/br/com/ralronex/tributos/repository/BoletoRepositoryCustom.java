/*
 * Declares the Bloqueto operations that are written by hand instead of derived: generating a
 * slip's code, and a filtered, paged BoletoDTO search scoped to one entity.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.dto.BoletoDTO;
import br.com.ralronex.tributos.dto.FiltroBoletoDTO;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface BoletoRepositoryCustom {

    void geraCodigoBoleto(Bloqueto boleto);

    Page<BoletoDTO> findBoleto(Long idEntidade, FiltroBoletoDTO filtroBoletoDTO, Pageable pageable);
}
