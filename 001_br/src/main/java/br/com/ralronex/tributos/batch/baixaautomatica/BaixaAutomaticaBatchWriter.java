package br.com.ralronex.tributos.batch.baixaautomatica;

import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalheId;
import br.com.ralronex.tributos.dto.pagamento.BaixaAutomaticaDetalheDTO;
import br.com.ralronex.tributos.service.ProcessaPagamentoLoteService;

import java.util.List;

import javax.persistence.EntityManagerFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemWriter;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Pays each sequence read. baixarSequencia records a failed payment on the sequence itself
 * (ERRO_NAO_IDENTIFICADO) and closes the lote once every sequence is baixada. It runs as the
 * baixar-sequencia resource runs it: outside a transaction (the step's is resourceless) with one
 * EntityManager open over the call, so the sequence PagamentoService pays in its REQUIRES_NEW
 * transaction stays attached when BaixaAutomaticaDetalheDTO reads its lazy associations.
 */
@Slf4j
@Component
@StepScope
@RequiredArgsConstructor
public class BaixaAutomaticaBatchWriter implements ItemWriter<BaixaAutomaticaDetalheId> {

    private final ProcessaPagamentoLoteService processaPagamentoLoteService;

    private final EntityManagerFactory entityManagerFactory;

    @Override
    public void write(List<? extends BaixaAutomaticaDetalheId> ids) {
        EntityManagerHolder sessao = new EntityManagerHolder(entityManagerFactory.createEntityManager());
        TransactionSynchronizationManager.bindResource(entityManagerFactory, sessao);
        try {
            ids.forEach(id -> {
                BaixaAutomaticaDetalheDTO resultado = processaPagamentoLoteService.baixarSequencia(id);
                log.debug("Baixa automática do lote {}/{}/{} sequência {}: {}", id.getEntidade(), id.getExercicio(),
                        id.getLote(), id.getSequenciaArquivo(), resultado.getMensagem());
            });
        } finally {
            TransactionSynchronizationManager.unbindResource(entityManagerFactory);
            EntityManagerFactoryUtils.closeEntityManager(sessao.getEntityManager());
        }
    }
}
