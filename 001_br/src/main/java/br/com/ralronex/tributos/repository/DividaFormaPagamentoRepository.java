package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.DividaFormaPagamento;

public interface DividaFormaPagamentoRepository extends CrudRepository<DividaFormaPagamento, Long> {

    /**
     * Null when the divida has no such payment form; Spring Data throws if several match.
     */
    DividaFormaPagamento findByEntidadeAndExercicioAndGuiaRecolhimentoAndFormaPagamentoId(Long entidade,
                                                                                         Long exercicio,
                                                                                         Long guiaRecolhimento,
                                                                                         Long formaPagamentoId);
}
