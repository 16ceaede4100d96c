package br.com.ralronex.tributos.repository.integracaocontabil;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.integracaocontabil.LoteItemIntegracaoContabil;

/**
 * Items of accounting batches. The item queries come from
 * LoteItemIntegracaoContabilCustomRepository (LoteItemIntegracaoContabilRepositoryImpl).
 */
public interface LoteItemIntegracaoContabilRepository extends CrudRepository<LoteItemIntegracaoContabil, Long>,
        LoteItemIntegracaoContabilCustomRepository {
}
