package br.com.ralronex.tributos.service.integracaoboleto;

import static java.lang.String.format;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;
import br.com.ralronex.tributos.dto.integracaoboleto.ConsultaPixResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.IntegracaoPixResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.itau.CodigoBarrasQrCodePixItauDTO;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.stereotype.Service;

/**
 * Sends each PIX request to the integration of the bank of the convênio involved. Implementations
 * are keyed by their bank code; two for the same bank stop the startup.
 */
@Service
@Slf4j
public class IntegracaoPixReceiver {

    private final Map<Long, IntegracaoPix> services;

    public IntegracaoPixReceiver(List<IntegracaoPix> services) {
        this.services = services.stream().collect(Collectors.toMap(IntegracaoPix::getCodigoBanco, Function.identity()));
    }

    /**
     * Registers the PIX charge of the boleto at its bank and copies the QR code text and txid onto
     * the boleto, which is returned unsaved. A bank whose answer carries no txid (Banco do Brasil)
     * has set it on the boleto itself, so it is kept.
     */
    public Bloqueto gerarQrCodePix(Bloqueto boleto) {
        IntegracaoPix integracaoPix = getIntegracaoPix(boleto.getModeloBloqueto().getConvenio());
        log.debug(format("Gerando QR Code PIX do boleto %d no banco %d", boleto.getId(), integracaoPix.getCodigoBanco()));
        IntegracaoPixResponseDTO response = integracaoPix.generateQrCodePix(boleto);
        boleto.setTextoQrCode(response.getTextoQrCode());
        Optional.ofNullable(response.getTxid()).ifPresent(boleto::setTxidPix);
        return boleto;
    }

    public ConsultaPixResponseDTO getPagamentoPix(Optional<String> txid, Optional<String> endToendIdentification, Convenio convenio) {
        return getIntegracaoPix(convenio).getPagamento(txid, endToendIdentification, convenio);
    }

    /**
     * Only Itaú fetches bar code and QR code of a registered boleto again.
     */
    public IntegracaoBoletoPixLog updateCodigoBarrasBoleto(CodigoBarrasQrCodePixItauDTO boleto)
            throws JobInstanceAlreadyCompleteException, JobExecutionAlreadyRunningException, JobParametersInvalidException, JobRestartException {
        return getIntegracaoPix(Banco.CODIGO_BANCO_ITAU).updateCodigoBarrasBoleto(boleto);
    }

    private IntegracaoPix getIntegracaoPix(Convenio convenio) {
        Long codigoBanco = Optional.ofNullable(convenio)
                .map(Convenio::getBanco)
                .map(Banco::getId)
                .orElseThrow(() -> new EloValidationException("O convênio do boleto não tem banco informado para a integração PIX."));
        return getIntegracaoPix(codigoBanco);
    }

    private IntegracaoPix getIntegracaoPix(Long codigoBanco) {
        IntegracaoPix integracaoPix = services.get(codigoBanco);
        if (Objects.isNull(integracaoPix)) {
            throw new EloValidationException(format("Não existe integração PIX para o banco %d.", codigoBanco));
        }
        return integracaoPix;
    }
}
