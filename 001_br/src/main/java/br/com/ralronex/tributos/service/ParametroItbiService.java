package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ParametroItbi;

import org.springframework.stereotype.Service;

/**
 * Parâmetros do ITBI.
 */
@Service
public class ParametroItbiService extends CrudService<ParametroItbi, Long> {
}
