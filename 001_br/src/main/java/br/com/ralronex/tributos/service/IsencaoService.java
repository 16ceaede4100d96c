package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Isencao;

import org.springframework.stereotype.Service;

/**
 * Isenções.
 */
@Service
public class IsencaoService extends CrudService<Isencao, Long> {
}
