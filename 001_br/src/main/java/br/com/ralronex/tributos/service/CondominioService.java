package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Condominio;

import org.springframework.stereotype.Service;

/**
 * Condomínios.
 */
@Service
public class CondominioService extends CrudService<Condominio, Long> {
}
