/*
 * Registers boletos with Sicredi, changes their due dates over HTTP and creates PIX QR codes,
 * keeping records of emission replies and of failures. generateBoleto sends a plain boleto with a
 * stored transaction key, getting one by login when no active one exists. When the convênio uses
 * PIX it routes to generateBoletoHibrido instead, which authenticates with a bearer token and
 * takes the nosso número from the reply. On the plain path, beforeGenerateBoleto must fill the
 * nosso número first, from a per-exercício database sequence plus a mod-11 check digit. Failures
 * are saved in new, separate transactions together with the last outgoing request text held in a
 * thread-local, and are then rethrown.
 */
package br.com.ralronex.tributos.service.integracaoboleto.sicredi;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.tributos.domain.Agencia;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.BoletoException;
import br.com.ralronex.tributos.domain.ContaBancaria;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.ModeloBoleto;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.ParametroPix;
import br.com.ralronex.tributos.domain.TipoCodigoBarras;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;
import br.com.ralronex.tributos.domain.integracaoboleto.ChaveTransacaoSicredi;
import br.com.ralronex.tributos.domain.integracaoboleto.EmissaoRespostaSicredi;
import br.com.ralronex.tributos.domain.integracaoboleto.ErroRegistroSicredi;
import br.com.ralronex.tributos.domain.integracaoboleto.IntegracaoBoletoPixLog;
import br.com.ralronex.tributos.domain.registroboletoonline.ErroBoletoRegistroOnline;
import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.IntegracaoPixResponseDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.ResultadoAlteracaoBoletoDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.sicredi.AlteracaoVencimentoBoletoSicrediDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.sicredi.EmissaoBoletoPixSicrediDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.sicredi.EmissaoBoletoSicrediDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.sicredi.QrCodePixSicrediErroDTO;
import br.com.ralronex.tributos.dto.integracaoboleto.sicredi.QrCodePixSicrediRequestDTO;
import br.com.ralronex.tributos.enums.integracaoboleto.TipoIntegracaoBoletoPix;
import br.com.ralronex.tributos.repository.BancoRepository;
import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.repository.ParametroPixRepository;
import br.com.ralronex.tributos.repository.SequenceGeneratorRepository;
import br.com.ralronex.tributos.repository.cnab240.ParametroCNAB240Repository;
import br.com.ralronex.tributos.repository.integracaoboleto.ChaveTransacaoSicrediRepository;
import br.com.ralronex.tributos.repository.integracaoboleto.EmissaoRespostaSicrediRepository;
import br.com.ralronex.tributos.repository.integracaoboleto.ErroRegistroSicrediRepository;
import br.com.ralronex.tributos.repository.integracaoboleto.IntegracaoBoletoPixLogRepository;
import br.com.ralronex.tributos.repository.registroboletoonline.ErroBoletoRegistradoOnlineRepository;
import br.com.ralronex.tributos.service.ParametroGeralService;
import br.com.ralronex.tributos.service.impl.exception.ParametroNaoEncontradoException;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoBoletoRegistrado;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoPix;
import br.com.ralronex.tributos.util.GeradorDigitoVerificador;
import br.com.ralronex.tributos.util.RestTemplateUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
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
import org.springframework.web.client.RestTemplate;

@RequiredArgsConstructor
@Service
@Slf4j
public class IntegracaoBoletoSicrediService implements IntegracaoBoletoRegistrado, IntegracaoPix {

    /**
     * Bounds of the six-digit sequence behind the nosso número; a sequence value outside 200001 to
     * 999999 makes gerarSequencialNossoNumero drop and recreate the sequence.
     */
    private static final Integer SEQINICIAL_NOSSONUMERO = 200001;
    private static final Integer SEQFINAL_NOSSONUMERO = 999999;

    private final ParametroGeralService parametroGeralService;
    private final ChaveTransacaoSicrediRepository chaveTransacaoSicrediRepository;
    /**
     * Shared client for the plain, hybrid and due-date calls; the PIX QR code call builds its own
     * client with a certificate instead.
     */
    private final RestTemplate restTemplate;
    /**
     * Serializes requests and replies into the stored texts and parses error bodies back into
     * JSON.
     */
    private final ObjectMapper mapper;
    private final ParametroCNAB240Repository parametroCNAB240Repository;
    private final ErroRegistroSicrediRepository erroRegistroSicrediRepository;
    private final EmissaoRespostaSicrediRepository emissaoRespostaSicrediRepository;
    private final PlatformTransactionManager transactionManager;
    private final BancoRepository bancoRepository;
    /**
     * REQUIRES_NEW makes every TransactionTemplate built with this definition suspend the caller's
     * transaction and commit on its own. Error records, transaction keys and PIX logs therefore
     * stay saved even when the caller's transaction rolls back after the exception these methods
     * rethrow.
     */
    private final TransactionDefinition transactionDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    private final ErroBoletoRegistradoOnlineRepository erroBoletoRegistradoOnlineRepository;
    private final EntidadeRepository entidadeRepository;
    private final SequenceGeneratorRepository sequenceGeneratorRepository;
    /**
     * This holds the text of the calling thread's latest outgoing request. It is copied into
     * ErroBoletoRegistroOnline when an error record is saved, and may hold the login request if
     * the failure happened while getting the key.
     */
    private final ThreadLocal<String> request = new ThreadLocal<>();
    /**
     * Supplies the bearer tokens for the hybrid boleto and PIX paths; the plain boleto path uses
     * its own stored transaction key instead.
     */
    private final AutenticacaoSicrediService autenticacaoSicrediService;
    private final IntegracaoBoletoPixLogRepository integracaoBoletoPixLogRepository;
    private final ParametroPixRepository parametroPixRepository;

    /**
     * Looks up the first CNAB 240 parameter set linked to the Sicredi bank row and fails with a
     * validation error when none exists.
     */
    @Override
    public ParametroCNAB240 getParametroCnab240ByBanco() {
        return this.parametroCNAB240Repository
                .findFirstByBanco(this.bancoRepository.findOne(Banco.CODIGO_SICREDI))
                .orElseThrow(() -> new EloValidationException("Parâmetro CNAB 240 não encontrado para o banco SICREDI!"));
    }

    /**
     * Registers a boleto and returns its bar code and typeable line. The nosso número is read from
     * the boleto as it is, so beforeGenerateBoleto has to run first on the plain path. On a
     * RestException the failure is recorded and a BoletoException carrying code, message and
     * parameter is thrown; any other exception is recorded and rethrown unchanged. The finally
     * block stores a record only when one of the catches built it, so a success stores nothing
     * there.
     */
    @Override
    public CodigoBarrasDTO generateBoleto(final Bloqueto boleto,
                                          final ParametroCNAB240 parametroCNAB240) {
        // Clears the thread-local first so an error saved for this call never carries a request
        // left over from an earlier call on the same thread.
        this.request.set(null);
        // Boolean.TRUE.equals treats a null utilizaPix as false, so only convênios explicitly set
        // to PIX take the hybrid route, which handles its own errors.
        if (Boolean.TRUE.equals(boleto.getModeloBloqueto().getConvenio().getUtilizaPix())) {
            return this.generateBoletoHibrido(boleto, parametroCNAB240);
        }
        ChaveTransacaoSicredi chaveTransacao = null;
        ErroRegistroSicredi erroRegistroSicredi = null;
        String stackTraceIntegracao = null;
        try {
            // Assigned to the variable declared before the try so the catches can record the key
            // when a later step fails; if getting the key itself fails, the variable stays null.
            chaveTransacao = this.getChaveTransacao(boleto);
            final Entidade entidade = this.entidadeRepository.findById(boleto.getEntidade())
                    .orElseThrow(() -> new EloValidationException(String.format("Não foi possível localizar a entidade com id %d", boleto.getEntidade())));
            final EmissaoBoletoSicrediDTO dto = EmissaoBoletoSicrediDTO.from(boleto, parametroCNAB240, entidade);
            final HttpHeaders headers = new HttpHeaders();
            // The Sicredi key travels in a header named token, not in Authorization.
            headers.set("token", chaveTransacao.getChave());
            headers.setContentType(MediaType.APPLICATION_JSON);
            final HttpEntity<EmissaoBoletoSicrediDTO> httpEntity = new HttpEntity<>(dto, headers);
            final String urlEmissao = this.getParametro(ParametroGeralEnum.REMESSA_URL_SICREDI_EMISSAO);

            // Recording the request is best effort: a serialization failure is only logged, and
            // the thread-local then keeps whatever it held before, which may be null or the login
            // call.
            try {
                this.request.set("POST to " + urlEmissao + ": " + this.mapper.writeValueAsString(httpEntity));
            } catch (final Exception e) {
                log.error("Erro ao converter a requisição em string", e);
            }

            // A null body would make saveEmissaoResposta throw NullPointerException, which the
            // generic catch records and rethrows.
            final JsonNode response = this.restTemplate.exchange(urlEmissao, HttpMethod.POST, httpEntity, JsonNode.class)
                    .getBody();
            // The reply is stored before the bar code is built, and without its own transaction,
            // unlike the error records.
            this.saveEmissaoResposta(response, boleto);

            final CodigoBarrasDTO codigoBarrasDTO = new CodigoBarrasDTO();
            codigoBarrasDTO.setCodigoBarras(response.get("codigoBarra").asText());
            codigoBarrasDTO.setLinhaDigitavel(response.get("linhaDigitavel").asText());
            // The typeable line is cut into five fields of 10, 11, 11, 1 and 14 characters
            // (positions 0-10, 10-21, 21-32, 32-33 and 33-47), 47 in total. StringUtils.substring
            // clamps the indices, so a shorter line gives short or empty fields instead of
            // throwing.
            codigoBarrasDTO.setCampo1(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 0, 10));
            codigoBarrasDTO.setCampo2(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 10, 21));
            codigoBarrasDTO.setCampo3(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 21, 32));
            codigoBarrasDTO.setCampo4(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 32, 33));
            codigoBarrasDTO.setCampo5(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 33, 47));
            codigoBarrasDTO.setNossoNumero(boleto.getNossoNumero());
            codigoBarrasDTO.setDvNossoNumero(boleto.getDvNossoNumero());
            codigoBarrasDTO.generateCodigoBarrasFormatadoInterleaved2Of5();
            return codigoBarrasDTO;
        } catch (RestException e) {
            final JsonNode responseError = this.converterErroResposta(e.getMessage());

            String mensagem = e.getMessage();
            String codigo = null;
            String parametro = null;
            if (Objects.nonNull(responseError)
                    && responseError.has("mensagem")
                    && StringUtils.isNotEmpty(responseError.get("mensagem").asText())) {
                mensagem = responseError.get("mensagem").asText();
                parametro = Optional.ofNullable(responseError.get("parametro")).map(JsonNode::asText).orElse(null);
                codigo = Optional.ofNullable(responseError.get("codigo")).map(JsonNode::asText).orElse(null);
            }
            erroRegistroSicredi = new ErroRegistroSicredi();
            erroRegistroSicredi.setNossoNumero(boleto.getNossoNumero());
            erroRegistroSicredi.setChaveTransacao(Optional.ofNullable(chaveTransacao)
                    .map(ChaveTransacaoSicredi::getChave)
                    .orElse(null));
            // The raw message is kept as the response body in every case, so the original text
            // survives even when mensagem was replaced from the parsed JSON.
            erroRegistroSicredi.setResponseBody(e.getMessage());
            erroRegistroSicredi.setMensagem(mensagem);
            erroRegistroSicredi.setCodigo(codigo);
            erroRegistroSicredi.setParametro(parametro);
            erroRegistroSicredi.setCodigoHttp(e.getStatus().value());

            // The stack trace, one frame per line, becomes the detalhes of the
            // ErroBoletoRegistroOnline saved in finally.
            stackTraceIntegracao = Arrays.stream(e.getStackTrace())
                    .map(StackTraceElement::toString)
                    .collect(Collectors.joining("\n"));

            // This BoletoException is not caught by the sibling catch below, so the record is
            // built only once and the finally still saves it. Example: when the body had no usable
            // mensagem, the text reads "...SICREDI: null - <raw message> - null".
            throw new BoletoException("Erro ao enviar o boleto registrado para SICREDI: " + codigo + " - " + mensagem + " - " + parametro);
        } catch (Exception e) {
            erroRegistroSicredi = new ErroRegistroSicredi();
            erroRegistroSicredi.setNossoNumero(boleto.getNossoNumero());
            erroRegistroSicredi.setChaveTransacao(Optional.ofNullable(chaveTransacao)
                    .map(ChaveTransacaoSicredi::getChave)
                    .orElse(null));
            erroRegistroSicredi.setResponseBody(e.getMessage());
            erroRegistroSicredi.setMensagem(e.getMessage());
            erroRegistroSicredi.setCodigo(null);
            erroRegistroSicredi.setParametro(null);

            stackTraceIntegracao = Arrays.stream(e.getStackTrace())
                    .map(StackTraceElement::toString)
                    .collect(Collectors.joining("\n"));

            throw e;
        } finally {
            this.saveErroSicredi(erroRegistroSicredi, boleto, stackTraceIntegracao);
        }
    }

    /**
     * Builds the eight-character nosso número that precedes the check digit: the third and fourth
     * characters of the four-digit exercício followed by the sequence value left padded to six
     * digits. Example: sequence value 200001 gives those two characters followed by "200001".
     */
    private String gerarNossoNumero(final Bloqueto boleto) {
        final String exercicioBloqueto = boleto.getExercicioBloqueto().toString();
        String bloquetoCincoDigitos = this.gerarSequencialNossoNumero(exercicioBloqueto);

        if (StringUtils.length(bloquetoCincoDigitos.toString()) > 6) {
            bloquetoCincoDigitos = bloquetoCincoDigitos.substring(0, bloquetoCincoDigitos.length() - 5);
        }
        // substring(2, 4) throws StringIndexOutOfBoundsException when the exercício has fewer than
        // four characters.
        final String nossoNumero = exercicioBloqueto.substring(2, 4)
                .concat(StringUtils.leftPad(bloquetoCincoDigitos, 6, '0'));
        return nossoNumero;
    }

    /**
     * Uses one database sequence per exercício, named s05sicrediseq_ followed by the exercício, so
     * each exercício numbers on its own. Checking an existing sequence calls getNextVal, which
     * consumes a value, and that same value is returned when it lies in range.
     */
    private String gerarSequencialNossoNumero(final String exercicioBloqueto) {
        final String nomeSequence = "s05sicrediseq_" + exercicioBloqueto;
        final Boolean sequenceExists = this.sequenceGeneratorRepository.sequenceExistsBySequenceName(nomeSequence);
        final Long currentSequenceValue = sequenceExists ? this.sequenceGeneratorRepository.getNextVal(nomeSequence) : null;
        final boolean isCurrentSequenceValid =
                sequenceExists
                        && currentSequenceValue != null
                        && currentSequenceValue >= SEQINICIAL_NOSSONUMERO
                        && currentSequenceValue <= SEQFINAL_NOSSONUMERO;

        // Example: a sequence returning 150 or 1000000 fails the range check, is dropped and
        // recreated, and the next value of the new sequence is returned instead; a missing
        // sequence is created the same way without the drop.
        if (isCurrentSequenceValid) {
            return currentSequenceValue.toString();
        }

        // Recria a sequence quando há uma sequence e o valor é invalido
        if (sequenceExists && !isCurrentSequenceValid) {
            this.sequenceGeneratorRepository.dropSequence(nomeSequence);
        }

        // Created with SEQINICIAL_NOSSONUMERO and SEQFINAL_NOSSONUMERO as its bounds, and the
        // value returned is read from this newly created sequence.
        this.sequenceGeneratorRepository.createSequenceWithCycle(nomeSequence, SEQINICIAL_NOSSONUMERO, SEQFINAL_NOSSONUMERO);
        return this.sequenceGeneratorRepository.getNextVal(nomeSequence).toString();
    }

    /**
     * Computes the nosso número check digit by mod 11 over agência (first 4 characters), posto
     * (first 2) and cedente (first 5) followed by the eight-character nosso número, 19 characters
     * in all. Each of the three values needs at least that many characters or substring throws
     * StringIndexOutOfBoundsException; longer values are cut. A null anywhere along modelo,
     * convênio, conta and agência gives a validation error.
     */
    private String gerarDVNossoNumero(final Bloqueto boleto, final String nossoNumero) {
        final String agencia = Optional.ofNullable(boleto.getModeloBloqueto())
                .map(ModeloBoleto::getConvenio)
                .map(Convenio::getContaBancaria)
                .map(ContaBancaria::getAgencia)
                .map(Agencia::getAgencia)
                .orElseThrow(() -> new EloValidationException("Não foi possível localizar a agencia"));
        final String posto = Optional.ofNullable(boleto.getModeloBloqueto())
                .map(ModeloBoleto::getConvenio)
                .map(Convenio::getCodigoPosto)
                .orElseThrow(() -> new EloValidationException("Não foi possível localizar o código posto"));
        final String cedente = Optional.ofNullable(boleto.getModeloBloqueto())
                .map(ModeloBoleto::getConvenio)
                .map(Convenio::getCodigoCedente)
                .orElseThrow(() -> new EloValidationException("Não foi possível localizar o código de cedente"));

        // Example: agência "1234", posto "05" and cedente "67890" produce "12340567890" followed
        // by the eight-character nosso número.
        final StringBuilder nossoNumeroDVCheck = new StringBuilder()
                .append(StringUtils.leftPad(agencia.substring(0, 4), 4, '0'))
                .append(StringUtils.leftPad(posto.substring(0, 2), 2, '0'))
                .append(StringUtils.leftPad(cedente.substring(0, 5), 5, '0'))
                .append(nossoNumero);
        Integer nossoNumeroDV = GeradorDigitoVerificador.geradorDigitoVerificadorMod11(nossoNumeroDVCheck.toString());

        // A result above 9 is replaced by 0 so the digit fits in one character.
        if (nossoNumeroDV > 9) {
            nossoNumeroDV = 0;
        }

        return String.valueOf(nossoNumeroDV);
    }

    @Override
    public TipoCodigoBarras getTipoCodigoBarras() {
        return TipoCodigoBarras.BOLETO_BANCARIO_SICRED_CNAB240_COM_REGISTRO;
    }

    /**
     * Does nothing when no record was built, which is the success case. Otherwise it saves the
     * Sicredi error and then an ErroBoletoRegistroOnline in two separate new transactions, so the
     * first is committed even if the second fails. An exception thrown here while the caller's
     * exception is propagating takes its place.
     */
    private void saveErroSicredi(final ErroRegistroSicredi erroRegistroSicredi, final Bloqueto boleto, final String observacoes) {
        if (Objects.nonNull(erroRegistroSicredi)) {
            new TransactionTemplate(this.transactionManager, this.transactionDefinition)
                    .execute(status -> this.erroRegistroSicrediRepository.save(erroRegistroSicredi));

            new TransactionTemplate(this.transactionManager, this.transactionDefinition)
                    .execute(status -> {
                        final ErroBoletoRegistroOnline erroBoletoRegistroOnline = new ErroBoletoRegistroOnline();
                        // The request text and raw response body are stored as bytes from
                        // String.getBytes, which uses the platform default charset; null values
                        // stay null.
                        erroBoletoRegistroOnline.setRequest(Optional.ofNullable(this.request.get())
                                .map(String::getBytes)
                                .orElse(null));
                        erroBoletoRegistroOnline.setResponse(Optional.ofNullable(erroRegistroSicredi.getResponseBody())
                                .map(String::getBytes)
                                .orElse(null));
                        erroBoletoRegistroOnline.setDataHoraIntegracao(LocalDateTime.now());
                        // detalhes receives the stack trace text built in the caller's catch.
                        erroBoletoRegistroOnline.setIdBoleto(boleto.getId_2());
                        erroBoletoRegistroOnline.setDetalhes(observacoes);

                        return this.erroBoletoRegistradoOnlineRepository.save(erroBoletoRegistroOnline);
                    });
        }
    }

    /**
     * Reuses the key that the repository reports as active for the boleto's convênio at the
     * current time; only when none is found does it log in for a new one, which is stored for
     * later calls.
     */
    private ChaveTransacaoSicredi getChaveTransacao(final Bloqueto boleto) {
        final ChaveTransacaoSicredi chaveTransacao = this.getChaveTransacaoAtiva(boleto);
        if (Objects.nonNull(chaveTransacao)) {
            return chaveTransacao;
        }

        return this.generateChaveTransacao(boleto);
    }

    /**
     * Stores the emission reply for both paths. linhaDigitavel and nossoNumero must be present,
     * otherwise get returns null and asText throws NullPointerException; the other fields are
     * optional and become null. The bar code is read from codigoBarra, the field the plain path
     * reads, and otherwise from codigoBarras, the one the hybrid path reads. If the reply cannot
     * be serialized the record is still saved with a null response text.
     */
    private void saveEmissaoResposta(final JsonNode response, final Bloqueto boleto) {
        String jsonRetorno = null;
        try {
            jsonRetorno = this.mapper.writeValueAsString(response);
        } catch (final JsonProcessingException e) {
            log.error("Erro ao converter o json em string", e);
        }
        final EmissaoRespostaSicredi emissaoRespostaSicredi = new EmissaoRespostaSicredi();
        emissaoRespostaSicredi.setLinhaDigitavel(response.get("linhaDigitavel").asText());
        emissaoRespostaSicredi.setNomeBeneficiario(Optional.ofNullable(response.get("nomeBeneficiario"))
                .map(JsonNode::asText)
                .orElse(null));
        emissaoRespostaSicredi.setDataDocumento(Optional.ofNullable(response.get("dataDocumento"))
                .map(JsonNode::asText)
                .orElse(null));
        emissaoRespostaSicredi.setSeuNumero(Optional.ofNullable(response.get("seuNumero"))
                .map(JsonNode::asText)
                .orElse(null));
        emissaoRespostaSicredi.setNossoNumero(boleto.getNossoNumero());
        emissaoRespostaSicredi.setNossoNumeroRetornado(response.get("nossoNumero").asText());
        emissaoRespostaSicredi.setValorDocumento(Optional.ofNullable(response.get("valorDocumento"))
                .map(JsonNode::asText)
                .orElse(null));
        emissaoRespostaSicredi.setCodigoBarra(
                Optional.ofNullable(response.get("codigoBarra"))
                        .map(JsonNode::asText)
                        .orElse(Optional.ofNullable(response.get("codigoBarras"))
                                .map(JsonNode::asText)
                                .orElse(null))
        );
        emissaoRespostaSicredi.setResponse(jsonRetorno);
        // The PIX fields come from the boleto, so the hybrid path has to set txid and QR code on
        // it before calling this; on the plain path they hold whatever the boleto already had.
        emissaoRespostaSicredi.setBloqueto(boleto.getBloqueto());
        emissaoRespostaSicredi.setExercicioBloqueto(boleto.getExercicioBloqueto());
        //dados pix
        emissaoRespostaSicredi.setTxid(boleto.getTxidPix());
        emissaoRespostaSicredi.setQrCode(boleto.getTextoQrCode());

        this.emissaoRespostaSicrediRepository.save(emissaoRespostaSicredi);
    }

    /**
     * Logs in with the master key from the general parameters and saves the returned key and its
     * expiry in a new transaction tied to the boleto's convênio. The reply must contain
     * chaveTransacao and dataExpiracao; dataExpiracao is parsed with ISO_DATE_TIME, and a value
     * that does not parse throws DateTimeParseException inside the transaction before anything is
     * saved.
     */
    private ChaveTransacaoSicredi generateChaveTransacao(final Bloqueto boleto) {
        final String urlLogin = this.getParametro(ParametroGeralEnum.REMESSA_URL_SICREDI_LOGIN);
        final String chaveMaster = this.getParametro(ParametroGeralEnum.CHAVE_MASTER_SICREDI);
        final HttpHeaders headers = new HttpHeaders();
        headers.set("token", chaveMaster);
        headers.setContentType(MediaType.APPLICATION_JSON);
        final HttpEntity<Object> objectHttpEntity = new HttpEntity<>(headers);
        try {
            this.request.set("POST to " + urlLogin + ": headers: " + this.mapper.writeValueAsString(objectHttpEntity));
        } catch (final Exception e) {
            log.error("Erro ao converter a requisição em string", e);
        }
        final JsonNode response = this.restTemplate.exchange(urlLogin, HttpMethod.POST, objectHttpEntity, JsonNode.class)
                .getBody();
        final String chaveTransacao = response.get("chaveTransacao").asText();
        final String dataExpiracao = response.get("dataExpiracao").asText();
        return new TransactionTemplate(this.transactionManager, this.transactionDefinition)
                .execute(status -> {
                    final ChaveTransacaoSicredi chaveTransacaoSicredi = new ChaveTransacaoSicredi();
                    chaveTransacaoSicredi.setChave(chaveTransacao);
                    chaveTransacaoSicredi.setExpiracaoStr(dataExpiracao);
                    chaveTransacaoSicredi.setExpiracao(LocalDateTime.parse(dataExpiracao, DateTimeFormatter.ISO_DATE_TIME));
                    chaveTransacaoSicredi.setConvenio(Optional.ofNullable(boleto.getModeloBloqueto().getConvenio())
                            .orElse(null));
                    return this.chaveTransacaoSicrediRepository.save(chaveTransacaoSicredi);
                });
    }

    /**
     * Reads a tributário-module parameter and turns a null or empty value into
     * ParametroNaoEncontradoException named by the parameter's description.
     */
    private String getParametro(final ParametroGeralEnum parametro) {
        final String paramValueAsString = this.parametroGeralService.getParamValueAsString(parametro,
                ModuloEnum.MODULO_TRIBUTARIO.getValue());
        if (StringUtils.isEmpty(paramValueAsString)) {
            throw new ParametroNaoEncontradoException(parametro.getDescricao());
        }
        return paramValueAsString;
    }

    private ChaveTransacaoSicredi getChaveTransacaoAtiva(final Bloqueto boleto) {
        return this.chaveTransacaoSicrediRepository
                .findChaveTransacaoAtiva(LocalDateTime.now(), boleto.getModeloBloqueto().getConvenio());
    }

    /**
     * Turns an error message into JSON. Text that is not valid JSON yields an object with a fixed,
     * non-empty mensagem and empty parametro and codigo, so callers take the fixed message and
     * keep the raw text only in responseBody.
     */
    private JsonNode converterErroResposta(final String json) {
        try {
            return this.mapper.readValue(json, JsonNode.class);
        } catch (JsonProcessingException e) {
            final ObjectNode jsonNodes = JsonNodeFactory.instance.objectNode();
            jsonNodes.put("mensagem", "Erro ao converter o erro em objeto na integração do boleto sicredi.");
            jsonNodes.put("parametro", "");
            jsonNodes.put("codigo", "");
            return jsonNodes;
        }
    }

    /**
     * Assigns the nosso número before generation when the boleto has none, storing it with the
     * check digit appended (nine characters) and the digit separately. A boleto that already has a
     * non-blank nosso número keeps it and consumes no sequence value. The exercício check runs
     * first, even when the nosso número is already set.
     */
    @Override
    public void beforeGenerateBoleto(final Bloqueto boleto) {
        if (Objects.isNull(boleto.getExercicioBloqueto())) {
            throw new EloValidationException("É necessário o exercício do bloqueto para gerar o nosso número.");
        }
        if (StringUtils.isBlank(boleto.getNossoNumero())) {
            String nossoNumero = this.gerarNossoNumero(boleto);
            final String dv = this.gerarDVNossoNumero(boleto, nossoNumero);

            boleto.setNossoNumero(nossoNumero + dv);
            boleto.setDvNossoNumero(dv);
        }
    }

    /**
     * Sends a due-date change instruction for a registered boleto, with the same transaction key,
     * request recording and error handling as generateBoleto. The reply must carry codigo,
     * parametro and mensagem; a missing one raises NullPointerException, which the generic catch
     * records and rethrows.
     */
    @Override
    public ResultadoAlteracaoBoletoDTO updateVencimentoBoleto(final Bloqueto boleto,
                                                              final LocalDate vencimento) {
        ChaveTransacaoSicredi chaveTransacao = null;
        ErroRegistroSicredi erroRegistroSicredi = null;
        String stackTraceIntegracao = null;
        this.request.set(null);
        try {
            chaveTransacao = this.getChaveTransacao(boleto);
            final AlteracaoVencimentoBoletoSicrediDTO dto = AlteracaoVencimentoBoletoSicrediDTO.from(boleto, vencimento);
            final HttpHeaders headers = new HttpHeaders();
            headers.set("token", chaveTransacao.getChave());
            headers.setContentType(MediaType.APPLICATION_JSON);
            final HttpEntity<AlteracaoVencimentoBoletoSicrediDTO> httpEntity = new HttpEntity<>(dto, headers);
            final String urlComandoInstrucao = this.getParametro(ParametroGeralEnum.REMESSA_URL_SICREDI_COMANDO_INSTRUCAO);

            try {
                this.request.set("POST to " + urlComandoInstrucao + ": " + this.mapper.writeValueAsString(httpEntity));
            } catch (final Exception e) {
                log.error("Erro ao converter a requisição em string", e);
            }

            final JsonNode response = this.restTemplate.exchange(urlComandoInstrucao, HttpMethod.POST, httpEntity, JsonNode.class)
                    .getBody();
            final ResultadoAlteracaoBoletoDTO resultadoDto = new ResultadoAlteracaoBoletoDTO();
            resultadoDto.setCodigo(response.get("codigo").asText());
            resultadoDto.setParametro(response.get("parametro").asText());
            resultadoDto.setMensagem(response.get("mensagem").asText());
            return resultadoDto;
        } catch (RestException e) {
            final JsonNode responseError = this.converterErroResposta(e.getMessage());

            String mensagem = e.getMessage();
            String codigo = null;
            String parametro = null;
            if (Objects.nonNull(responseError)
                    && responseError.has("mensagem")
                    && StringUtils.isNotEmpty(responseError.get("mensagem").asText())) {
                mensagem = responseError.get("mensagem").asText();
                parametro = Optional.ofNullable(responseError.get("parametro")).map(JsonNode::asText).orElse(null);
                // Unlike generateBoleto, the code stored here is cut to its first 20 characters;
                // StringUtils.substring passes a null code through as null.
                codigo = StringUtils.substring(Optional.ofNullable(responseError.get("codigo")).map(JsonNode::asText).orElse(null), 0, 20);
            }
            erroRegistroSicredi = new ErroRegistroSicredi();
            erroRegistroSicredi.setNossoNumero(boleto.getNossoNumero());
            erroRegistroSicredi.setChaveTransacao(Optional.ofNullable(chaveTransacao)
                    .map(ChaveTransacaoSicredi::getChave)
                    .orElse(null));
            erroRegistroSicredi.setResponseBody(e.getMessage());
            erroRegistroSicredi.setMensagem(mensagem);
            erroRegistroSicredi.setCodigo(codigo);
            erroRegistroSicredi.setParametro(parametro);
            erroRegistroSicredi.setCodigoHttp(e.getStatus().value());

            stackTraceIntegracao = Arrays.stream(e.getStackTrace())
                    .map(StackTraceElement::toString)
                    .collect(Collectors.joining("\n"));

            throw new BoletoException("Erro ao alterar o vencimento do boleto registrado SICREDI: " + codigo + " - " + mensagem + " - " + parametro);
        } catch (Exception e) {
            erroRegistroSicredi = new ErroRegistroSicredi();
            erroRegistroSicredi.setNossoNumero(boleto.getNossoNumero());
            erroRegistroSicredi.setChaveTransacao(Optional.ofNullable(chaveTransacao)
                    .map(ChaveTransacaoSicredi::getChave)
                    .orElse(null));
            erroRegistroSicredi.setResponseBody(e.getMessage());
            erroRegistroSicredi.setMensagem(e.getMessage());
            erroRegistroSicredi.setCodigo(null);
            erroRegistroSicredi.setParametro(null);

            stackTraceIntegracao = Arrays.stream(e.getStackTrace())
                    .map(StackTraceElement::toString)
                    .collect(Collectors.joining("\n"));

            throw e;
        } finally {
            this.saveErroSicredi(erroRegistroSicredi, boleto, stackTraceIntegracao);
        }
    }

    /**
     * Registers a boleto with a PIX QR code through the bearer-token API. Here the bank assigns
     * the nosso número: the reply's value replaces the boleto's, and its last character becomes
     * the check digit. The boleto is changed in place, including its txid and QR code text. Error
     * records on this path carry no transaction key.
     */
    private CodigoBarrasDTO generateBoletoHibrido(final Bloqueto boleto,
                                                   final ParametroCNAB240 parametroCNAB240) {
        ErroRegistroSicredi erroRegistroSicredi = null;
        String stackTraceIntegracao = null;
        try {
            final Convenio convenio = boleto.getModeloBloqueto().getConvenio();
            // The agência number serves as the cooperativa, sent both to authentication and as a
            // request header.
            final String cooperativa = Optional.ofNullable(boleto.getModeloBloqueto())
                    .map(ModeloBoleto::getConvenio)
                    .map(Convenio::getContaBancaria)
                    .map(ContaBancaria::getAgencia)
                    .map(Agencia::getAgencia)
                    .orElseThrow(() -> new EloValidationException("Não foi possível localizar a agencia"));
            // Unlike getParametro, these two reads do not reject a missing or empty value.
            final String urlApi = this.parametroGeralService.getParamValueAsString(ParametroGeralEnum.BOLETO_SICREDI_API_PIX_URL, ModuloEnum.MODULO_TRIBUTARIO.getValue());
            final String tokenApiKey = this.parametroGeralService.getParamValueAsString(ParametroGeralEnum.BOLETO_SICREDI_TOKEN, ModuloEnum.MODULO_TRIBUTARIO.getValue());

            final String acessToken = this.autenticacaoSicrediService.getAccessToken(urlApi, convenio.getNumeroConvenio(), cooperativa);
            final String urlEmissao = urlApi.concat("/cobranca/boleto/v1/boletos");
            final HttpHeaders headers = new HttpHeaders();
            // The beneficiary is identified through headers rather than the body: cooperativa,
            // posto and codigoBeneficiario (the convênio number), next to the bearer token and the
            // API key.
            headers.set("cooperativa", cooperativa);
            headers.set("posto", convenio.getCodigoPosto());
            headers.set("codigoBeneficiario", convenio.getNumeroConvenio());
            headers.set("Authorization", "Bearer ".concat(acessToken));
            headers.set("x-api-key", tokenApiKey);
            headers.setContentType(MediaType.APPLICATION_JSON);

            final EmissaoBoletoPixSicrediDTO dto = EmissaoBoletoPixSicrediDTO.from(boleto, parametroCNAB240);

            final HttpEntity<EmissaoBoletoPixSicrediDTO> httpEntity = new HttpEntity<>(dto, headers);

            try {
                this.request.set("POST to " + urlEmissao + ": " + this.mapper.writeValueAsString(httpEntity));
            } catch (final Exception e) {
                log.error("Erro ao converter a requisição em string", e);
            }

            final JsonNode response = this.restTemplate.exchange(urlEmissao, HttpMethod.POST, httpEntity, JsonNode.class)
                    .getBody();

            final String nossoNumeroResponse = response.get("nossoNumero").asText();

            boleto.setNossoNumero(nossoNumeroResponse);
            // Example: a returned nosso número "241234567" gives check digit "7"; an empty value
            // makes substring throw StringIndexOutOfBoundsException.
            boleto.setDvNossoNumero(nossoNumeroResponse.substring(nossoNumeroResponse.length() - 1));
            boleto.setTxidPix(response.get("txid").asText());
            boleto.setTextoQrCode(response.get("qrCode").asText());

            // Must come after the boleto updates above, since saveEmissaoResposta reads nosso
            // número, txid and QR code from the boleto.
            this.saveEmissaoResposta(response, boleto);

            final CodigoBarrasDTO codigoBarrasDTO = new CodigoBarrasDTO();
            // This path reads codigoBarras, with an s; the field layout that follows is the same
            // as in generateBoleto.
            codigoBarrasDTO.setCodigoBarras(response.get("codigoBarras").asText());
            codigoBarrasDTO.setLinhaDigitavel(response.get("linhaDigitavel").asText());
            codigoBarrasDTO.setCampo1(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 0, 10));
            codigoBarrasDTO.setCampo2(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 10, 21));
            codigoBarrasDTO.setCampo3(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 21, 32));
            codigoBarrasDTO.setCampo4(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 32, 33));
            codigoBarrasDTO.setCampo5(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 33, 47));
            codigoBarrasDTO.setNossoNumero(boleto.getNossoNumero());
            codigoBarrasDTO.setDvNossoNumero(boleto.getDvNossoNumero());
            codigoBarrasDTO.generateCodigoBarrasFormatadoInterleaved2Of5();
            return codigoBarrasDTO;
        } catch (RestException e) {
            final JsonNode responseError = this.converterErroResposta(e.getMessage());

            String mensagem = e.getMessage();
            String requestId = null;
            if (Objects.nonNull(responseError)
                    && responseError.has("mensagem")
                    && StringUtils.isNotEmpty(responseError.get("mensagem").asText())) {
                mensagem = responseError.get("mensagem").asText();
            }
            // Only mensagem is taken from the parsed error body on this path; codigo, parametro
            // and the transaction key are not filled from it.
            erroRegistroSicredi = new ErroRegistroSicredi();
            erroRegistroSicredi.setNossoNumero(boleto.getNossoNumero());
            erroRegistroSicredi.setResponseBody(e.getMessage());
            erroRegistroSicredi.setMensagem(mensagem);
            erroRegistroSicredi.setCodigo(requestId);
            erroRegistroSicredi.setCodigoHttp(e.getStatus().value());

            stackTraceIntegracao = Arrays.stream(e.getStackTrace())
                    .map(StackTraceElement::toString)
                    .collect(Collectors.joining("\n"));

            throw new BoletoException("Erro ao enviar o boleto registrado para SICREDI: " + mensagem);
        } catch (Exception e) {
            erroRegistroSicredi = new ErroRegistroSicredi();
            erroRegistroSicredi.setNossoNumero(boleto.getNossoNumero());
            erroRegistroSicredi.setResponseBody(e.getMessage());
            erroRegistroSicredi.setMensagem(e.getMessage());
            erroRegistroSicredi.setCodigo(null);
            erroRegistroSicredi.setParametro(null);

            stackTraceIntegracao = Arrays.stream(e.getStackTrace())
                    .map(StackTraceElement::toString)
                    .collect(Collectors.joining("\n"));

            throw e;
        } finally {
            this.saveErroSicredi(erroRegistroSicredi, boleto, stackTraceIntegracao);
        }
    }

    /**
     * Sends the boleto's PIX charge by PUT to the cobv path of the configured PIX URL, keyed by
     * the txid the boleto generates, using the client certificate from the entity's PIX
     * parameters, and returns the copy-and-paste text and txid. Each outcome is written to
     * IntegracaoBoletoPixLog in its own transaction, and a failure to save that log is only
     * logged, so it does not replace the result or the exception.
     */
    @Override
    public IntegracaoPixResponseDTO generateQrCodePix(final Bloqueto boleto) {
        final IntegracaoBoletoPixLog integracaoBoletoPixLog = new IntegracaoBoletoPixLog(TipoIntegracaoBoletoPix.GERA_PIX);
        try {
            integracaoBoletoPixLog.setBloqueto(boleto.getId_2());

            final String urlRequest = String.format("%s/api/v2/cobv/%s",
                    this.parametroGeralService.getParamValueAsString(ParametroGeralEnum.PIX_SICREDI_URL, ModuloEnum.MODULO_TRIBUTARIO.getValue()),
                    boleto.generateTxIdPix());

            // With no PIX parameters for the entity, certificate and password are null and are
            // passed on that way.
            final ParametroPix parametroPix = this.parametroPixRepository.getByEntidade(boleto.getEntidade());
            final byte[] certificado = Optional.ofNullable(parametroPix)
                    .map(ParametroPix::getCertificadoSicredi)
                    .orElse(null);
            final String senhaCertificado = Optional.ofNullable(parametroPix)
                    .map(ParametroPix::getSenhaCertificadoSicredi)
                    .orElse(null);

            // The token is obtained with the same certificate that the HTTP client below uses.
            final String accessToken = this.autenticacaoSicrediService.getAccessTokenWithCertificate(certificado, senhaCertificado);

            final HttpHeaders headersRequest = new HttpHeaders();
            headersRequest.setContentType(MediaType.APPLICATION_JSON);
            headersRequest.set("Authorization", String.format("Bearer %s", accessToken));

            final QrCodePixSicrediRequestDTO bodyRequest = QrCodePixSicrediRequestDTO.from(boleto);
            // This local named request hides the thread-local field, which this method does not
            // set.
            final HttpEntity<QrCodePixSicrediRequestDTO> request = new HttpEntity<>(bodyRequest, headersRequest);

            final HttpMethod httpMethod = HttpMethod.PUT;

            // The log leaves the access token out. A serialization failure here falls into the
            // generic catch and becomes a 500.
            integracaoBoletoPixLog.setJsonRequest(this.mapper.writeValueAsString(RestTemplateUtils.semToken(request)));
            integracaoBoletoPixLog.setHttpMethod(httpMethod);
            integracaoBoletoPixLog.setUrlRequest(urlRequest);

            // A client built with the certificate is used here rather than the shared
            // RestTemplate.
            final JsonNode response = RestTemplateUtils.getRestTemplateComCertificado(certificado, senhaCertificado)
                    .exchange(urlRequest, httpMethod, request, JsonNode.class)
                    .getBody();
            integracaoBoletoPixLog.setJsonResponse(this.mapper.writeValueAsString(response));

            final IntegracaoPixResponseDTO resultDto = new IntegracaoPixResponseDTO();
            // The reply must contain pixCopiaECola and txid; a missing one raises
            // NullPointerException, which the generic catch turns into a status 500.
            resultDto.setTextoQrCode(response.get("pixCopiaECola").asText());
            resultDto.setTxid(response.get("txid").asText());

            return resultDto;
        } catch (final RestException e) {
            final QrCodePixSicrediErroDTO responseErrosDTO = this.getErroQrCodePixResposta(e.getMessage());
            integracaoBoletoPixLog.setDescricaoErro(responseErrosDTO.getErrosConcatenado());
            integracaoBoletoPixLog.setJsonResponse(e.getMessage());
            throw new RestException(e.getStatus(), responseErrosDTO.getErrosConcatenado(), e);
        } catch (Exception ex) {
            integracaoBoletoPixLog.setDescricaoErro(ex.getMessage());
            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage(), ex);
        } finally {
            try {
                // Runs whether the PIX call succeeded or failed, so every attempt leaves a log row
                // unless this save itself fails.
                new TransactionTemplate(this.transactionManager, this.transactionDefinition)
                        .execute(status -> this.integracaoBoletoPixLogRepository.save(integracaoBoletoPixLog));
            } catch (final Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * The same code selects the Sicredi bank row in getParametroCnab240ByBanco.
     */
    @Override
    public Long getCodigoBanco() {
        return Banco.CODIGO_SICREDI;
    }

    /**
     * A body that QrCodePixSicrediErroDTO cannot read gives a DTO carrying only a title with the
     * parse error message.
     */
    private QrCodePixSicrediErroDTO getErroQrCodePixResposta(final String json) {
        try {
            return this.mapper.readValue(json, QrCodePixSicrediErroDTO.class);
        } catch (final JsonProcessingException e) {
            final QrCodePixSicrediErroDTO erroDTO = new QrCodePixSicrediErroDTO();
            erroDTO.setTitle("Erro ao ler o json do retorno com erro. " + e.getMessage());
            return erroDTO;
        }
    }
}
