package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamento;

import org.springframework.stereotype.Service;

/**
 * Parâmetros de parcelamento.
 */
@Service
public class ParamParcelamentoService extends CrudService<ParamParcelamento, Long> {
}
