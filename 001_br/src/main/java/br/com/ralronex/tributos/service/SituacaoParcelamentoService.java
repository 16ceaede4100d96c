package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.SituacaoParcelamento;

import org.springframework.stereotype.Service;

/**
 * Situações dos contratos de parcelamento (ver SituacaoParcelamentoEnum).
 */
@Service
public class SituacaoParcelamentoService extends CrudService<SituacaoParcelamento, Long> {
}
