package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.TipoNotificacaoComunicado;

import org.springframework.stereotype.Service;

/**
 * Tipos de notificação dos comunicados.
 */
@Service
public class TipoNotificacaoComunicadoService extends CrudService<TipoNotificacaoComunicado, Long> {
}
