package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.TipoItbi;

import org.springframework.stereotype.Service;

/**
 * Tipos de transmissão do ITBI.
 */
@Service
public class TipoItbiService extends CrudService<TipoItbi, Long> {
}
