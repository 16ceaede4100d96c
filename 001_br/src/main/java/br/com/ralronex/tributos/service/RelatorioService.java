package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.domain.relatorio.RelatorioPK;

import org.springframework.stereotype.Service;

/**
 * Relatórios cadastrados por módulo, tipo e número.
 */
@Service
public class RelatorioService extends CrudService<Relatorio, RelatorioPK> {
}
