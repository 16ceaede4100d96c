/*
 * Sets the contract each bank's PIX client fulfils. Every implementation must issue the QR code
 * for a boleto and give its bank code. The payment lookups and the bar code refresh are optional:
 * their defaults throw a RestException with 501 whose message names getCodigoBanco. A bank that
 * overrides only the two abstract methods still works, and it answers the other calls with that
 * 501.
 */
package br.com.ralronex.tributos.service.integracaoboleto;

import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;
import br.com.ralronex.tributos.dto.integracaoboleto.itau.CodigoBarrasQrCodePixItauDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.ConsultaPixResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.IntegracaoPixResponseDTO;

import java.util.Optional;

import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.http.HttpStatus;

/**
 * PIX integration of one bank; IntegracaoPixReceiver picks the implementation by getCodigoBanco.
 * The queries a bank does not offer answer 501.
 */
public interface IntegracaoPix {

    /**
     * IntegracaoPixReceiver.gerarQrCodePix calls this and copies onto the boleto the returned QR
     * code text and, when it is not null, the txid.
     */
    IntegracaoPixResponseDTO generateQrCodePix(Bloqueto boleto);

    /**
     * This is the key of the receiver's map, so it must be unique among the implementations. A
     * duplicate makes Collectors.toMap throw when the receiver is built.
     */
    Long getCodigoBanco();

    default ConsultaPixResponseDTO getPagamento(Optional<String> txid, Optional<String> endToendIdentification,
                                                Convenio convenio) {
        throw new RestException(HttpStatus.NOT_IMPLEMENTED,
                String.format("Consulta de pagamento PIX não disponível para o banco %d.", getCodigoBanco()));
    }

    default ConsultaPixResponseDTO getPagamentoByE2E(String endToendIdentification) {
        throw new RestException(HttpStatus.NOT_IMPLEMENTED,
                String.format("Consulta de pagamento PIX por E2E não disponível para o banco %d.", getCodigoBanco()));
    }

    default ConsultaPixResponseDTO getPagamentoByTxid(String txid, String numeroConvenio) {
        throw new RestException(HttpStatus.NOT_IMPLEMENTED,
                String.format("Consulta de pagamento PIX por txid não disponível para o banco %d.", getCodigoBanco()));
    }

    /**
     * Declares the Spring Batch launch exceptions so that an implementation can start a job; the
     * default throws none of them and only raises the 501.
     */
    default IntegracaoBoletoPixLog updateCodigoBarrasBoleto(CodigoBarrasQrCodePixItauDTO boleto)
            throws JobInstanceAlreadyCompleteException, JobExecutionAlreadyRunningException,
            JobParametersInvalidException, JobRestartException {
        throw new RestException(HttpStatus.NOT_IMPLEMENTED,
                String.format("Atualização de código de barras e QR Code não disponível para o banco %d.", getCodigoBanco()));
    }
}
