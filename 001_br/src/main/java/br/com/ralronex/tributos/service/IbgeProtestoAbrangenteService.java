package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.protesto.IbgeProtestoAbrangente;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Municípios atendidos pela comarca de protesto de outro município.
 */
@Service
public class IbgeProtestoAbrangenteService extends CrudService<IbgeProtestoAbrangente, Long> {

    /**
     * A comarca que abrange o município do código IBGE, ou null quando o município tem comarca
     * própria.
     */
    public IbgeProtestoAbrangente findByCodIbgeComarcaAbrangente(Long codIbge) {
        return getRepository().findAll((root, query, cb) -> cb.equal(root.get("codIbgeComarcaAbrangente"), codIbge), Sort.by("id"))
                .stream()
                .findFirst()
                .orElse(null);
    }
}
