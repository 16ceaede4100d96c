/*
 * Looks up CNAB 240 parameter records by bank, either one of them or all of them.
 */
package br.com.ralronex.tributos.repository.cnab240;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;

import java.util.List;
import java.util.Optional;

public interface ParametroCNAB240Repository extends CrudRepository<ParametroCNAB240, Long> {

    /**
     * Empty Optional when the bank has none; with several, no ordering decides which one comes
     * back.
     */
    Optional<ParametroCNAB240> findFirstByBanco(Banco banco);

    List<ParametroCNAB240> findByBanco(Banco banco);
}
