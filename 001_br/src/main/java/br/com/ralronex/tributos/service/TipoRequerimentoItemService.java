package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.TipoRequerimentoItem;

import org.springframework.stereotype.Service;

/**
 * Itens (taxas) dos tipos de requerimento.
 */
@Service
public class TipoRequerimentoItemService extends CrudService<TipoRequerimentoItem, Long> {
}
