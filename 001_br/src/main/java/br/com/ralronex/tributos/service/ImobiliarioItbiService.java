package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ImobiliarioItbi;

import org.springframework.stereotype.Service;

/**
 * Imóveis das guias de ITBI.
 */
@Service
public class ImobiliarioItbiService extends CrudService<ImobiliarioItbi, Long> {
}
