/*
 * Exposes the full list of partner types by delegating to the repository, with no filtering or
 * ordering added here.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.domain.TipoSocio;
import br.com.ralronex.tributos.repository.TipoSocioRepository;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class TipoSocioService {

    private final TipoSocioRepository tipoSocioRepository;

    public TipoSocioService(TipoSocioRepository tipoSocioRepository) {
        this.tipoSocioRepository = tipoSocioRepository;
    }


    public List<TipoSocio> findAll() {
        return tipoSocioRepository.findAll();
    }
}
