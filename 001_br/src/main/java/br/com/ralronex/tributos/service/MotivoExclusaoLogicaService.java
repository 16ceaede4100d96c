package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.MotivoExclusaoLogica;

import org.springframework.stereotype.Service;

/**
 * Motivos da exclusão lógica de cadastros.
 */
@Service
public class MotivoExclusaoLogicaService extends CrudService<MotivoExclusaoLogica, Long> {
}
