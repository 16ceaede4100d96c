package br.com.ralronex.tributos.batch.codigobarrasqrcode;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;
import br.com.ralronex.tributos.dto.integracaoboleto.itau.CodigoBarrasQrCodePixItauDTO;
import br.com.ralronex.tributos.service.BloquetoService;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoPixReceiver;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.stereotype.Component;

/**
 * Sends the boleto's bar code to its PIX charge at the bank and returns the log of the call. A
 * call the bank refuses has already had its log (with the error) saved by the integration; the
 * boleto is then left out of the chunk and the next ones go on.
 */
@Slf4j
@Component
@StepScope
@RequiredArgsConstructor
public class UpdateCodigoBarrasQRCodeBatchProcessor implements ItemProcessor<Long, IntegracaoBoletoPixLog> {

    private final BloquetoService bloquetoService;

    private final IntegracaoPixReceiver integracaoPixReceiver;

    @Override
    public IntegracaoBoletoPixLog process(Long idBloqueto) throws Exception {
        CodigoBarrasQrCodePixItauDTO boleto = bloquetoService.findBloquetoNaoPagoAndcnab750arquivodetalhe(idBloqueto);
        try {
            return integracaoPixReceiver.updateCodigoBarrasBoleto(boleto);
        } catch (RestException e) {
            log.warn("Não foi possível atualizar o código de barras/QR Code do boleto {}: {}", idBloqueto, e.getMessage());
            return null;
        }
    }
}
