package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.ConsultaDebito;

/**
 * Stored debt queries. Their results come from ConsultaDebitoCustomRepository
 * (ConsultaDebitoRepositoryImpl).
 */
public interface ConsultaDebitoRepository extends CrudRepository<ConsultaDebito, Long>, ConsultaDebitoCustomRepository {
}
