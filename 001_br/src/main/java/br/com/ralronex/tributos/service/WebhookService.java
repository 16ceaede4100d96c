/*
 * Turns a webhook toggle request for a bank agreement into the matching integration call; only
 * PIX_PAGO is handled.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.WebhookBancario;
import br.com.ralronex.tributos.service.integracaoboleto.sicoob.IntegracaoPixPagoContext;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WebhookService {

    private final IntegracaoPixPagoContext integracaoPixPagoContext;

    @Autowired
    public WebhookService(IntegracaoPixPagoContext integracaoPixPagoContext) {
        this.integracaoPixPagoContext = integracaoPixPagoContext;
    }

    public void toggleWebhook(Long idConvenio, WebhookBancario webhook) {
        // Checked before the switch because switching on a null enum throws NullPointerException;
        // this check gives a validation message instead.
        if (Objects.isNull(webhook)) {
            throw new EloValidationException("Nenhum webhook selecionado.");
        }

        switch (webhook) {
            case PIX_PAGO:
                integracaoPixPagoContext.togglePixBoletoPagoWebhook(idConvenio);
                return;
            // Every other WebhookBancario value is rejected, so adding a constant needs a new case
            // here.
            default:
                throw new EloValidationException("Não implementado o webhook.");
        }
    }

}
