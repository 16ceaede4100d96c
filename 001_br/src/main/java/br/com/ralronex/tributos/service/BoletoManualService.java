package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.BoletoManual;
import br.com.ralronex.tributos.domain.BoletoManualID;

import org.springframework.stereotype.Service;

/**
 * Boletos especiais (manuais) gerados no atendimento.
 */
@Service
public class BoletoManualService extends CrudService<BoletoManual, BoletoManualID> {
}
