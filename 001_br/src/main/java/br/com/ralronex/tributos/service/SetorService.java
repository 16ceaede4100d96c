package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Setor;

import org.springframework.stereotype.Service;

/**
 * Setores.
 */
@Service
public class SetorService extends CrudService<Setor, Long> {
}
