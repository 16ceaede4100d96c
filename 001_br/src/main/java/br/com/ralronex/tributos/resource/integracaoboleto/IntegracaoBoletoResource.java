/*
 * Exposes HTTP endpoints under /api/integracao-boleto that load a Bloqueto or Convenio through the
 * services, hand it to the Pix or registered-boleto receivers and, for the boleto endpoints, save
 * the entity those receivers return. The boleto endpoints share one path: look the boleto up by
 * id, answer NOT_FOUND through RestException when it is absent, call a receiver, then save. Pix
 * payment queries and the paid-Pix webhook only delegate to the receiver or to the context. Two
 * endpoints refresh barcodes, one by starting a batch job and one for a single boleto. No state is
 * kept between requests.
 */
package br.com.ralronex.tributos.resource.integracaoboleto;

import br.com.ralronex.core.enumerable.common.SimNao;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoPixPagoLog;
import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.ConsultaPixResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.IntegracaoPixResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.itau.CodigoBarrasQrCodePixItauDTO;
import br.com.ralronex.tributos.service.BloquetoService;
import br.com.ralronex.tributos.service.ConvenioService;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.batch.UpdateCodigoBarrasQRCodeJobStarter;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoBoletoRegistradoReceiver;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoPixReceiver;
import br.com.ralronex.tributos.service.integracaoboleto.sicoob.IntegracaoPixPagoContext;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integracao-boleto")
@AllArgsConstructor
@Slf4j
public class IntegracaoBoletoResource {

    /**
     * Seven final collaborators, all filled by the constructor Lombok generates from every field,
     * which Spring uses for injection.
     */
    private final IntegracaoPixReceiver integracaoPixReceiver;
    private final BloquetoService bloquetoService;
    private final IntegracaoBoletoRegistradoReceiver integracaoBoletoRegistradoReceiver;
    private final ConvenioService convenioService;
    private final IntegracaoPixPagoContext integracaoPixPagoContext;
    private final UpdateCodigoBarrasQRCodeJobStarter updateCodigoBarrasQRCodeJobStarter;
    private final ParametroGeralService parametroGeralService;

    @PostMapping(value = "/{id}/geraqrcodepix")
    public ResponseEntity<IntegracaoPixResponseDTO> gerarQrCode(@PathVariable Long id) {
        log.debug("Iniciando requisição para gerar QR Code do boleto {}", id);
        Bloqueto bloqueto = bloquetoService.findById(id).orElseThrow(() -> new RestException(HttpStatus.NOT_FOUND,
            "Bloqueto não encontrado"));
        log.debug("Boleto {} encontrado", id);
        Bloqueto boleto = bloquetoService.save(integracaoPixReceiver.gerarQrCodePix(bloqueto));
        IntegracaoPixResponseDTO integracaoPixResponseDTO = new IntegracaoPixResponseDTO();
        // QR text and txid are read from the entity that save returned, not from the instance that
        // was loaded.
        integracaoPixResponseDTO.setTextoQrCode(boleto.getTextoQrCode());
        integracaoPixResponseDTO.setTxid(boleto.getTxidPix());
        log.debug("Finalizando requisição para gerar QR Code do boleto {}", id);
        return ResponseEntity.ok(integracaoPixResponseDTO);
    }

    @PostMapping(value = "/{id}/registrageraqrcodepix")
    public ResponseEntity<IntegracaoPixResponseDTO> registrarGerarQrCode(@PathVariable Long id) {
        Bloqueto boleto = bloquetoService.findById(id).orElseThrow(() -> new RestException(HttpStatus.NOT_FOUND,
                "Bloqueto não encontrado"));

        // Boolean.TRUE.equals treats a null flag as false, so a convenio with the flag unset also
        // ends in the validation error below.
        if (Boolean.TRUE.equals(boleto.getModeloBloqueto().getConvenio().getRegistraBoletoOnline())) {
            CodigoBarrasDTO codigoBarrasDTO = integracaoBoletoRegistradoReceiver.receiveRequest(boleto);
            // Runs before the barcode and nosso número are copied onto the boleto.
            codigoBarrasDTO.validaDadosCodigoBarras();
            boleto.setCodigoBarras(codigoBarrasDTO);
            boleto.setNossoNumero(codigoBarrasDTO.getNossoNumero());
            IntegracaoPixResponseDTO integracaoPixResponseDTO = new IntegracaoPixResponseDTO();
            // Read before the try so that the catch block can decide whether a QR failure is
            // tolerated.
            Boolean permiteRegistroSemQrCode = parametroGeralService.getParamValueAsBoolean(ParametroGeralEnum.PERMITE_REGISTRO_SEM_QRCODE);

            try {
                boleto = bloquetoService.save(integracaoPixReceiver.gerarQrCodePix(boleto));
                integracaoPixResponseDTO.setTextoQrCode(boleto.getTextoQrCode());
                integracaoPixResponseDTO.setTxid(boleto.getTxidPix());
            } catch (Exception e) {
                // When tolerated, the boleto is saved with its new registration data and the
                // response goes out with QR text and txid left unset. Otherwise the exception is
                // rethrown and this method saves nothing.
                if (permiteRegistroSemQrCode) {
                    log.error("Erro ao gerar qrCode, porém está permitindo registrar o boleto sem qrcode", e);
                    bloquetoService.save(boleto);
                } else {
                    throw e;
                }
            }

            return ResponseEntity.ok(integracaoPixResponseDTO);
        } else {
            throw new EloValidationException(String.format("O convênio do boleto não está configurado para registro on-line: Convênio %d", boleto.getModeloBloqueto().getConvenio().getId()));
        }
    }

    @PutMapping(value = "/{id}/alterarvencimento/{vencimento}")
    public ResponseEntity<String> alterarVencimento(@PathVariable Long id, @PathVariable String vencimento) {
        Bloqueto bloqueto = bloquetoService.findById(id).orElseThrow(() -> new RestException(HttpStatus.NOT_FOUND,
            "Bloqueto não encontrado"));
        bloquetoService.save(integracaoBoletoRegistradoReceiver.updateVencimentoBoleto(bloqueto, LocalDate.parse(vencimento)));
        return ResponseEntity.ok("Boleto alterado com sucesso");
    }

    @GetMapping(value = "/consultarpagamentopix/{idConvenio}")
    public ResponseEntity<ConsultaPixResponseDTO> getPagamentoPix(@PathVariable Long idConvenio,
                                                                  @RequestParam(required = false, name = "e2eId") Optional<String> e2eId,
                                                                  @RequestParam(required = false, name = "txid") Optional<String> txid) {
        Convenio convenio = convenioService.findById(idConvenio).orElseThrow(() ->
                new RestException(HttpStatus.NOT_FOUND, String.format("Convênio não encontrado com o id %d.", idConvenio)));
        // The request is rejected only when both identifiers are absent.
        if (txid.isEmpty() && e2eId.isEmpty()) {
            throw new RestException(HttpStatus.BAD_REQUEST, "É necessário informar o e2eId ou txid para consultar.");
        }

        try {
            return ResponseEntity.ok(integracaoPixReceiver.getPagamentoPix(txid, e2eId, convenio));
        } catch (RestException e) {
            // A RestException from the receiver becomes a 200 response carrying the NAO flag and
            // the exception message, so the caller learns of the failure from the body. Other
            // exceptions still propagate.
            return ResponseEntity.ok(new ConsultaPixResponseDTO(SimNao.NAO.getSigla(), e.getMessage()));
        }
    }

    @GetMapping(value = "/{idConvenio}/webhook")
    public ResponseEntity getWebHook(@PathVariable Long idConvenio) {
        return ResponseEntity.ok().build();
    }

    @PostMapping(value = "/{idConvenio}/webhook/pix")
    public ResponseEntity<IntegracaoPixPagoLog> getWebHookPix(@PathVariable Long idConvenio,
                                                              @RequestBody JsonNode pixPagos) {
        // The raw JSON body of paid-Pix notifications is passed unparsed, together with the
        // convenio id, and the log the context produces is returned.
        return ResponseEntity.ok(integracaoPixPagoContext.processarPixPagosWebHook(pixPagos, idConvenio));
    }

    @GetMapping(value = "/atualiza-codigo-barras-boleto-itau")
    public ResponseEntity<Void> updateCodigoBarrasBoleto() throws JobParametersInvalidException,
            JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException {
        // Exceptions from Spring Batch, such as an execution already running, propagate to the
        // caller.
        updateCodigoBarrasQRCodeJobStarter.startJob();
        return ResponseEntity.ok().build();
    }

    @GetMapping(value = "{idBoleto}/atualiza-codigo-barras-boleto-itau")
    public ResponseEntity<IntegracaoBoletoPixLog> updateCodigoBarrasUmBoleto(@PathVariable Long idBoleto)
            throws JobParametersInvalidException, JobExecutionAlreadyRunningException,
            JobRestartException, JobInstanceAlreadyCompleteException {
        // Updates a single boleto through the receiver rather than through the batch job, using
        // the DTO returned by findBloquetoNaoPagoAndcnab750arquivodetalhe.
        CodigoBarrasQrCodePixItauDTO codigoBarrasQrCodePixItauDTO = bloquetoService
                .findBloquetoNaoPagoAndcnab750arquivodetalhe(idBoleto);
        return ResponseEntity.ok(integracaoPixReceiver.updateCodigoBarrasBoleto(codigoBarrasQrCodePixItauDTO));
    }

}
