package br.com.ralronex.tributos.batch;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.listener.ItemListenerSupport;

/**
 * Registra no log as falhas de leitura, processamento e gravação dos itens de um step, com o item
 * (ou os itens do chunk) em que ocorreram. Não trata a falha: o step segue a sua política (sem
 * skip, a falha encerra o step).
 */
public class DefaultItemFailureListener extends ItemListenerSupport<Object, Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultItemFailureListener.class);

    @Override
    public void onReadError(Exception ex) {
        LOGGER.error("Erro na leitura do item: {}", ex.getMessage(), ex);
    }

    @Override
    public void onProcessError(Object item, Exception ex) {
        LOGGER.error("Erro no processamento do item {}: {}", item, ex.getMessage(), ex);
    }

    /**
     * Os itens do chunk vão no log de depuração, pois um chunk pode ter milhares deles.
     */
    @Override
    public void onWriteError(Exception ex, List<? extends Object> items) {
        LOGGER.error("Erro na gravação de {} item(ns): {}", items.size(), ex.getMessage(), ex);
        LOGGER.debug("Itens do chunk com erro na gravação: {}", items);
    }
}
