package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.SituacaoMobiliario;

import org.springframework.stereotype.Service;

/**
 * Situações do cadastro mobiliário.
 */
@Service
public class SituacaoMobiliarioService extends CrudService<SituacaoMobiliario, Long> {
}
