/*
 * Looks up the convênio by id and hands each paid-PIX operation to the first injected
 * PixPagoService whose accept returns TRUE. The operations are the day import, the webhook payload
 * and the webhook on/off switch. Each path goes through findConvenio and getService, so an unknown
 * id, a convênio without a bank, or a bank that no service accepts ends in an
 * EloValidationException before any bank is called. On the webhook path this class also creates
 * the log that the bank's service completes.
 */
package br.com.ralronex.tributos.service.integracaoboleto.sicoob;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoPixPagoLog;
import br.com.ralronex.tributos.dto.pagamento.ImportacaoPixPagoDTO;
import br.com.ralronex.tributos.dto.pagamento.ImportacaoPixPagoResultadoDTO;
import br.com.ralronex.tributos.security.SecurityUtils;
import br.com.ralronex.tributos.service.ConvenioService;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Sends the paid-PIX operations of a convênio to the PixPagoService of its bank.
 */
@Service
@RequiredArgsConstructor
public class IntegracaoPixPagoContext {

    private final List<PixPagoService> pixPagoServices;
    private final ConvenioService convenioService;

    public ImportacaoPixPagoResultadoDTO importar(ImportacaoPixPagoDTO dto) {
        // Both inputs are checked before any lookup, so a missing one fails without touching the
        // database.
        if (Objects.isNull(dto.getConvenio()) || Objects.isNull(dto.getDataReferencia())) {
            throw new EloValidationException("Informe o convênio e a data de referência para importar os pagamentos PIX.");
        }
        Convenio convenio = findConvenio(dto.getConvenio());
        return getService(convenio).importarPixPago(convenio, dto.getDataReferencia());
    }

    /**
     * The log starts with the convênio, the moment and the user; the bank's service fills in the
     * rest.
     */
    public IntegracaoPixPagoLog processarPixPagosWebHook(JsonNode pixPagos, Long idConvenio) {
        Convenio convenio = findConvenio(idConvenio);
        IntegracaoPixPagoLog log = new IntegracaoPixPagoLog();
        // The log keeps only the convênio's id, not the entity.
        log.setConvenio(convenio.getId());
        log.setDataIntegracao(LocalDateTime.now());
        // The user is whoever SecurityUtils reports for the current request, which is the caller
        // of the webhook endpoint.
        log.setUsuario(SecurityUtils.getUserName());
        return getService(convenio).processarPixPagosWebHook(pixPagos, convenio, log);
    }

    public void togglePixBoletoPagoWebhook(Long idConvenio) {
        Convenio convenio = findConvenio(idConvenio);
        getService(convenio).togglePixBoletoPagoWebhook(convenio);
    }

    private Convenio findConvenio(Long idConvenio) {
        return convenioService.findById(idConvenio)
                .orElseThrow(() -> new EloValidationException(String.format("Convênio não encontrado com o id %d.", idConvenio)));
    }

    private PixPagoService getService(Convenio convenio) {
        // This is checked before the service search because the message of the no-integration
        // error reads the bank's description.
        if (Objects.isNull(convenio.getBanco())) {
            throw new EloValidationException(String.format("O convênio %d não tem banco informado.", convenio.getId()));
        }
        // Boolean.TRUE.equals turns a null answer from accept into a refusal. When several
        // services accept, their order in the injected list decides which one runs.
        return pixPagoServices.stream()
                .filter(service -> Boolean.TRUE.equals(service.accept(convenio)))
                .findFirst()
                .orElseThrow(() -> new EloValidationException(String.format(
                        "Não existe integração de PIX pago para o banco %s do convênio %d.",
                        convenio.getBanco().getDescricao(), convenio.getId())));
    }
}
