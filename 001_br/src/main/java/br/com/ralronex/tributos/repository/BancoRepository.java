package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Banco;

/**
 * Banks keyed by their febraban code (Banco.CODIGO_*).
 */
public interface BancoRepository extends CrudRepository<Banco, Long> {
}
