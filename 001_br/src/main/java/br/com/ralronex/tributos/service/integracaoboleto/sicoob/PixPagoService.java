package br.com.ralronex.tributos.service.integracaoboleto.sicoob;

import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoPixPagoLog;
import br.com.ralronex.tributos.dto.pagamento.ImportacaoPixPagoResultadoDTO;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;

/**
 * Receipt of the PIX paid to one bank: imported for a day, or pushed by the bank's webhook.
 * IntegracaoPixPagoContext picks the implementation that accepts the convênio.
 */
public interface PixPagoService {

    Boolean accept(Convenio convenio);

    ImportacaoPixPagoResultadoDTO importarPixPago(Convenio convenio, LocalDate dataReferencia);

    /**
     * Settles the payments of the webhook body and fills the given log, which is returned.
     */
    IntegracaoPixPagoLog processarPixPagosWebHook(JsonNode pixPagos, Convenio convenio, IntegracaoPixPagoLog log);

    /**
     * Turns the bank's paid-PIX webhook for the convênio on when it is off, and off when it is on.
     */
    void togglePixBoletoPagoWebhook(Convenio convenio);
}
