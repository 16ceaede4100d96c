package br.com.ralronex.tributos.hibernatesearch.progressmonitor;

import br.com.ralronex.tributos.enums.hibernatesearch.StatusHibernateSearchIndexed;
import br.com.ralronex.tributos.enums.hibernatesearch.TipoCadastroIndexacao;
import br.com.ralronex.tributos.hibernatesearch.dto.IndexacaoHibernateSearchDTO;
import br.com.ralronex.tributos.service.hibernatesearch.HibernateSearchLockService;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.search.batchindexing.MassIndexerProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Acompanha a reindexação em massa de um tipo de cadastro: a cada lote de documentos gravados no
 * índice envia ao cliente um evento com o total e os já indexados; ao terminar, grava a situação
 * (SUCESSO) pelo HibernateSearchLockService, envia o evento final e fecha o fluxo. O indexador
 * chama estes métodos de várias threads.
 */
public class HibernateSearchIndexingProgressMonitor implements MassIndexerProgressMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(HibernateSearchIndexingProgressMonitor.class);

    private final SseEmitter emitter;
    private final TipoCadastroIndexacao tipoCadastro;
    private final HibernateSearchLockService hibernateSearchLockService;

    private final AtomicLong total = new AtomicLong();
    private final AtomicLong indexed = new AtomicLong();
    /**
     * Depois de uma falha de envio (cliente desconectado) a indexação segue sem eventos.
     */
    private volatile boolean clienteConectado = true;

    public HibernateSearchIndexingProgressMonitor(SseEmitter emitter, TipoCadastroIndexacao tipoCadastro,
            HibernateSearchLockService hibernateSearchLockService) {
        this.emitter = emitter;
        this.tipoCadastro = tipoCadastro;
        this.hibernateSearchLockService = hibernateSearchLockService;
    }

    @Override
    public void addToTotalCount(long count) {
        total.addAndGet(count);
    }

    @Override
    public void documentsAdded(long increment) {
        long atual = indexed.addAndGet(increment);
        IndexacaoHibernateSearchDTO andamento = new IndexacaoHibernateSearchDTO(total.get(), atual);
        andamento.setTipoCadastro(tipoCadastro);
        enviar(andamento);
    }

    @Override
    public void documentsBuilt(int number) {
        // Progress is reported when documents reach the index (documentsAdded).
    }

    @Override
    public void entitiesLoaded(int size) {
        // Progress is reported when documents reach the index (documentsAdded).
    }

    @Override
    public void indexingCompleted() {
        IndexacaoHibernateSearchDTO concluido = new IndexacaoHibernateSearchDTO(total.get(), indexed.get());
        concluido.setTipoCadastro(tipoCadastro);
        concluido.setCompleted(Boolean.TRUE);
        concluido.setStatus(StatusHibernateSearchIndexed.SUCESSO);

        hibernateSearchLockService.updateStatusHibernateSearchFromTipoCadastro(concluido);
        LOGGER.info("Indexação de {} concluída: {}/{} cadastros.", tipoCadastro.getDescricao(), concluido.getIndexed(), concluido.getTotal());

        enviar(concluido);
        synchronized (emitter) {
            emitter.complete();
        }
    }

    private void enviar(IndexacaoHibernateSearchDTO dto) {
        if (!clienteConectado) {
            return;
        }
        synchronized (emitter) {
            try {
                emitter.send(SseEmitter.event()
                        .id(UUID.randomUUID().toString())
                        .data(dto, MediaType.APPLICATION_JSON));
            } catch (IOException | IllegalStateException e) {
                clienteConectado = false;
                LOGGER.warn("Não foi possível enviar o andamento da indexação de {}: {}", tipoCadastro.getDescricao(), e.getMessage());
            }
        }
    }
}
