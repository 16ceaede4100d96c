package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioAvaliacao;

import org.springframework.stereotype.Service;

/**
 * Avaliações (valores venais) do cadastro imobiliário.
 */
@Service
public class CadastroImobiliarioAvaliacaoService extends CrudService<CadastroImobiliarioAvaliacao, Long> {
}
