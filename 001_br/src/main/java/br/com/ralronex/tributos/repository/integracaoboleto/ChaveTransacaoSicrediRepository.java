package br.com.ralronex.tributos.repository.integracaoboleto;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.integracaoboleto.ChaveTransacaoSicredi;

import java.time.LocalDateTime;

public interface ChaveTransacaoSicrediRepository extends CrudRepository<ChaveTransacaoSicredi, Long> {

    ChaveTransacaoSicredi findFirstByConvenioAndExpiracaoAfterOrderByExpiracaoDesc(Convenio convenio, LocalDateTime momento);

    /**
     * The key of the convênio that is still valid at the moment (the one lasting longest), or null.
     */
    default ChaveTransacaoSicredi findChaveTransacaoAtiva(LocalDateTime momento, Convenio convenio) {
        return findFirstByConvenioAndExpiracaoAfterOrderByExpiracaoDesc(convenio, momento);
    }
}
