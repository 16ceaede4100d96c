/*
 * Fetches the stored integration token for a bank and operation pair.
 */
package br.com.ralronex.tributos.repository.integracoes;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.integracoes.IntegracaoToken;
import br.com.ralronex.tributos.enums.IntegracaoTokenOperation;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface IntegracaoTokenRepository extends CrudRepository<IntegracaoToken, Long> {

    /**
     * The stored token of the bank for the operation.
     */
    @Query("select token from IntegracaoToken token where token.banco = :banco and token.operation = :operation")
    Optional<IntegracaoToken> findIntegracaoTokenByBancoAndAndOperation(@Param("banco") Long banco,
                                                                       @Param("operation") IntegracaoTokenOperation operation);
}
