/*
 * Registers a Pix charge for a boleto at the bank and returns the QR code text and the txid from
 * the response. generateQrCodePix validates the boleto, loads its Entidade, and builds a txid from
 * the current time, the agreement's Pix key and the entity's CNPJ. It then sends a PUT to the Pix
 * base URL plus that txid, with a Bearer token fetched fresh from AutenticacaoSicoobService and a
 * client_id header. The entity's ParametroPix supplies the certificate and password for both the
 * token request and the charge. Every attempt, successful or not, is recorded in an
 * IntegracaoBoletoPixLog saved in its own transaction from the finally block.
 */
package br.com.ralronex.tributos.service.integracaoboleto.sicoob;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.validation.EloValidatorExecutor;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.ParametroPix;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;
import br.com.ralronex.tributos.dto.integracaoboleto.IntegracaoPixResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.sicoob.CobrancaPixSicoobDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.sicoob.QrCodePixSicoobErroDTO;
import br.com.ralronex.tributos.enums.integracaoboleto.TipoIntegracaoBoletoPix;
import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.repository.ParametroPixRepository;
import br.com.ralronex.tributos.repository.integracaoboleto.IntegracaoBoletoPixLogRepository;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.impl.exception.ParametroNaoEncontradoException;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoPix;
import br.com.ralronex.tributos.util.RestTemplateUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@AllArgsConstructor
@Slf4j
public class IntegracaoBoletoPixSicoobService implements IntegracaoPix {
    private final EloValidatorExecutor eloValidatorExecutor;
    private final ParametroGeralService parametroGeralService;
    private final EntidadeRepository entidadeRepository;
    private final ObjectMapper mapper;
    private final ParametroPixRepository parametroPixRepository;
    private final IntegracaoBoletoPixLogRepository integracaoBoletoPixLogRepository;
    private final PlatformTransactionManager transactionManager;
    /**
     * REQUIRES_NEW makes each log save commit in a separate transaction, so the log row is
     * committed on its own whatever happens to the caller's transaction after the exception is
     * thrown.
     */
    private final TransactionDefinition transactionDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

    private final AutenticacaoSicoobService autenticacaoSicoobService;


    @Override
    public IntegracaoPixResponseDTO generateQrCodePix(Bloqueto boleto) {
        // Created before validation, so even a null boleto or a missing entity leaves a log row of
        // type GERA_PIX.
        IntegracaoBoletoPixLog integracaoBoletoPixLog = new IntegracaoBoletoPixLog(TipoIntegracaoBoletoPix.GERA_PIX);

        try {
            Validate.notNull(boleto, "O boleto é obrigatório para gerar o qrcode do pix.");
            integracaoBoletoPixLog.setBloqueto(boleto.getId_2());
            // A missing entity fails here, before any HTTP call, and the log is still saved.
            Entidade entidade = entidadeRepository.findById(boleto.getEntidade())
                    .orElseThrow(() -> new EloValidationException(String.format("Entidade %d não encontrada", boleto.getEntidade())));

            // Settings are read through the local getParametro, which throws instead of
            // converting; the catch blocks below turn that failure into a RestException.
            String clientId = getParametro(ParametroGeralEnum.BOLETO_SICOOB_OAUTH_CLIENTID);
            String txid = gerarTxid(boleto.getModeloBloqueto().getConvenio().getChavePix(),
                    entidade.getCnpj());

            String url = String.format("%s/%s", getParametro(ParametroGeralEnum.BOLETO_SICOOB_API_PIX_URL), txid);

            CobrancaPixSicoobDTO dto = CobrancaPixSicoobDTO.from(boleto);
            // DTO validation runs before the certificate lookup and the token request.
            dto.validate(this.eloValidatorExecutor);

            ParametroPix parametroPix = this.parametroPixRepository.getByEntidade(boleto.getEntidade());

            // When the entity has no ParametroPix, both certificate and password are null and are
            // passed on as such to the token and charge requests.
            byte[] certificado = Optional.ofNullable(parametroPix).map(ParametroPix::getCertificadoSicoob).orElse(null);
            String senhaCertificado = Optional.ofNullable(parametroPix).map(ParametroPix::getSenhaCertificadoSicoob).orElse(null);

            HttpMethod httpMethod = HttpMethod.PUT;
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // A new token is requested for every charge; nothing caches it here.
            headers.set(HttpHeaders.AUTHORIZATION, String.format("Bearer %s", autenticacaoSicoobService.getAccessToken(certificado, senhaCertificado)));
            headers.set("client_id", clientId);

            HttpEntity<CobrancaPixSicoobDTO> requestEntity = new HttpEntity<>(dto, headers);

            // o log gravado não guarda o token de acesso
            // The request is logged before the call, so a failed exchange still records what was
            // sent.
            integracaoBoletoPixLog.setJsonRequest(this.mapper.writeValueAsString(RestTemplateUtils.semToken(requestEntity)));
            integracaoBoletoPixLog.setHttpMethod(httpMethod);
            integracaoBoletoPixLog.setUrlRequest(url);

            JsonNode response = RestTemplateUtils.getRestTemplateComCertificado(certificado, senhaCertificado)
                    .exchange(url, httpMethod, requestEntity, JsonNode.class)
                    .getBody();
            // The raw response is logged before its fields are read. If brcode or txid is absent,
            // get returns null and asText throws, which ends as a 500 from the generic catch with
            // the response already on the log.
            integracaoBoletoPixLog.setJsonResponse(this.mapper.writeValueAsString(response));

            IntegracaoPixResponseDTO resultDto = new IntegracaoPixResponseDTO();
            resultDto.setTextoQrCode(response.get("brcode").asText());
            resultDto.setTxid(response.get("txid").asText());
            return resultDto;
        } catch (RestException e) {
            // The message is read as the bank's error JSON, and unparseable text yields a DTO with
            // only a title. The concatenated errors become both the log description and the new
            // exception message, the original status is kept, and the raw message is stored as the
            // log's response.
            QrCodePixSicoobErroDTO dtoErros = this.converteErroResposta(e.getMessage());
            integracaoBoletoPixLog.setDescricaoErro(dtoErros.getErrosConcatenado());
            integracaoBoletoPixLog.setJsonResponse(e.getMessage());

            throw new RestException(e.getStatus(), dtoErros.getErrosConcatenado(), e);
        } catch (Exception e) {
            // Other failures store only the message as the error description and become a 500 that
            // keeps the cause.
            integracaoBoletoPixLog.setDescricaoErro(e.getMessage());

            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e);
        } finally {
            // Runs on success and on every failure path, before the result or exception leaves the
            // method.
            this.salvarIntegracaoBoletoPixLog(integracaoBoletoPixLog);
        }
    }

    private QrCodePixSicoobErroDTO converteErroResposta(String json) {
        try {
            return this.mapper.readValue(json, QrCodePixSicoobErroDTO.class);
        } catch (JsonProcessingException e) {
            QrCodePixSicoobErroDTO erroDTO = new QrCodePixSicoobErroDTO();
            erroDTO.setTitle("Erro ao ler o json do retorno com erro. " + e.getMessage());
            return erroDTO;
        }
    }


    /**
     * Failures while saving are only logged, so a failed log write does not replace the charge
     * result or the original exception.
     */
    private void salvarIntegracaoBoletoPixLog(IntegracaoBoletoPixLog integracaoBoletoPixLog) {
        try {
            new TransactionTemplate(this.transactionManager, this.transactionDefinition).execute((status) ->
                    this.integracaoBoletoPixLogRepository.save(integracaoBoletoPixLog));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    @Override
    public Long getCodigoBanco() {
        return Banco.CODIGO_SICOOB;
    }

    /**
     * MD5 hex of LocalDateTime.now().toString(), then the key, then the CNPJ concatenated, giving
     * 32 lowercase hex characters; the same key and CNPJ within the same clock reading produce the
     * same txid.
     */
    private String gerarTxid(String chave, String cnpj) {
        String dataHoraAtual = LocalDateTime.now().toString();
        return DigestUtils.md5Hex(dataHoraAtual + chave + cnpj);
    }

    /**
     * Throws ParametroNaoEncontradoException directly for null or empty values, leaving conversion
     * to the caller's catch blocks.
     */
    private String getParametro(ParametroGeralEnum parametroGeralEnum) {
        String valor = this.parametroGeralService.getParamValueAsString(parametroGeralEnum, ModuloEnum.MODULO_TRIBUTARIO.getValue());

        if (Objects.isNull(valor) || StringUtils.isEmpty(valor)) {
            throw new ParametroNaoEncontradoException(parametroGeralEnum.getDescricao());
        }

        return valor;
    }
}
