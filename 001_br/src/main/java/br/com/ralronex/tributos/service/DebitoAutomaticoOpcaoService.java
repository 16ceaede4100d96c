/*
 * Exposes the generic CrudService operations for DebitoAutomaticoOpcao entities keyed by Long,
 * adding nothing.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DebitoAutomaticoOpcao;

import org.springframework.stereotype.Service;

@Service
public class DebitoAutomaticoOpcaoService extends CrudService<DebitoAutomaticoOpcao, Long> {

}
