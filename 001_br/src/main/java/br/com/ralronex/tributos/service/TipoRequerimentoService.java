package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.TipoRequerimento;

import org.springframework.stereotype.Service;

/**
 * Tipos de requerimento.
 */
@Service
public class TipoRequerimentoService extends CrudService<TipoRequerimento, Long> {
}
