/*
 * Gives ModeloBoleto records the generic CrudService operations with no custom rules.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ModeloBoleto;

import org.springframework.stereotype.Service;

@Service
public class ModeloBoletoService extends CrudService<ModeloBoleto, Long> {
}
