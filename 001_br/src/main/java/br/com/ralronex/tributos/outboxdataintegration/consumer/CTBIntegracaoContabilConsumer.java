/*
 * Called for OutboxEvents; only UPDATED events are handled. Each one is dispatched by the runtime
 * type of its payload: the lot id and situation it carries go to the updateStatus of the matching
 * service. Payloads of any other type are ignored without a log line. No state is kept between
 * calls.
 */
package br.com.ralronex.tributos.outboxdataintegration.consumer;

import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.tributos.dto.integracaocontabil.IntegracaoContabilPayload;
import br.com.ralronex.tributos.dto.integracaocontabil.IntegracaoPatrimonialPayload;
import br.com.ralronex.tributos.service.integracaocontabil.IntegracaoPatrimonialService;
import br.com.ralronex.tributos.service.integracaocontabil.LoteIntegracaoContabilService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Recebe da contabilidade (CTB) o retorno das integrações enviadas: cada lote de integração
 * financeira (IntegracaoContabilPayload) e patrimonial (IntegracaoPatrimonialPayload) volta com a
 * situação em que ficou (contabilizado ou estornado pela contabilidade), que é gravada no lote.
 * Só os eventos UPDATED são retornos; os CREATED são os envios do próprio tributário.
 */
@Component
public class CTBIntegracaoContabilConsumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTBIntegracaoContabilConsumer.class);

    private final LoteIntegracaoContabilService loteIntegracaoContabilService;
    private final IntegracaoPatrimonialService integracaoPatrimonialService;

    public CTBIntegracaoContabilConsumer(LoteIntegracaoContabilService loteIntegracaoContabilService,
            IntegracaoPatrimonialService integracaoPatrimonialService) {
        this.loteIntegracaoContabilService = loteIntegracaoContabilService;
        this.integracaoPatrimonialService = integracaoPatrimonialService;
    }

    @EventListener
    @Transactional
    public void consume(OutboxEvent event) {
        // Returning before the payload is read keeps CREATED events from ever changing a lot's
        // status.
        if (!OutboxActions.UPDATED.equals(event.getAction())) {
            return;
        }
        // The instanceof checks are exclusive. An UPDATED event with an unrecognised payload falls
        // through both branches and does nothing.
        Object payload = event.getPayload();
        if (payload instanceof IntegracaoContabilPayload) {
            IntegracaoContabilPayload retorno = (IntegracaoContabilPayload) payload;
            LOGGER.info("Retorno da contabilidade para o lote de integração financeira {}: {}.", retorno.getId(), retorno.getSituacao());
            // An exception from updateStatus propagates out of consume, so it is not swallowed
            // here.
            loteIntegracaoContabilService.updateStatus(retorno.getId(), retorno.getSituacao());
        } else if (payload instanceof IntegracaoPatrimonialPayload) {
            IntegracaoPatrimonialPayload retorno = (IntegracaoPatrimonialPayload) payload;
            LOGGER.info("Retorno da contabilidade para o lote de integração patrimonial {}: {}.", retorno.getId(), retorno.getSituacao());
            integracaoPatrimonialService.updateStatus(retorno.getId(), retorno.getSituacao());
        }
    }
}
