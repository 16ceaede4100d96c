package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.Distrito;

import org.springframework.stereotype.Service;

/**
 * Distritos.
 */
@Service
public class DistritoService extends CrudService<Distrito, String> {
}
