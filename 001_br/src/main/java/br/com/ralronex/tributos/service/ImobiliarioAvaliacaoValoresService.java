package br.com.ralronex.tributos.service;

import br.com.ralronex.tributos.dto.ValoresAvaliacaoImobiliarioDTO;
import br.com.ralronex.tributos.params.ImobiliarioSegmentoParams;

/**
 * Valores de avaliação (venais) de um imóvel e de um segmento.
 */
public interface ImobiliarioAvaliacaoValoresService {

    ValoresAvaliacaoImobiliarioDTO calcularValoresAvaliacao(Long tipoCadastro, Long cadastroGeral);

    ValoresAvaliacaoImobiliarioDTO calcularValoresSegmento(ImobiliarioSegmentoParams params);
}
