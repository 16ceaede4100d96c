package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.EstornoPagamentoLote;

import org.springframework.stereotype.Service;

/**
 * Lotes de estorno de pagamentos; o número do lote vem da sequência (ver EstornoPagamentoLote).
 */
@Service
public class EstornoPagamentoLoteService extends CrudService<EstornoPagamentoLote, Long> {
}
