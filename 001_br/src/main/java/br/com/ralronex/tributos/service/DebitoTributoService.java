/*
 * Exposes the inherited CrudService operations for DebitoTributo entities keyed by
 * DebitoTributoId, adding no behavior of its own.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DebitoTributo;
import br.com.ralronex.tributos.domain.DebitoTributoId;

import org.springframework.stereotype.Service;

@Service
public class DebitoTributoService extends CrudService<DebitoTributo, DebitoTributoId> {}
