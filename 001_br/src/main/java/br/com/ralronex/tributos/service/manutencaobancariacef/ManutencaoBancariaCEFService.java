/*
 * Registers boletos online with the Caixa (CEF) SOAP maintenance service as one implementation of
 * IntegracaoBoletoRegistrado. beforeGenerateBoleto fills in a missing nosso número and sets the
 * carteira modality. generateBoleto then builds the SOAP request from the boleto and the CNAB 240
 * parameters, sends it, and checks both the top-level return code and the first business-control
 * entry. On failure it stores the request, response and message in a separate transaction and
 * raises an error. On success it copies out the barcode, the typeable line split into five fields
 * and, optionally, the PIX QR text.
 */
package br.com.ralronex.tributos.service.manutencaobancariacef;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.soap.webservice.caixa.manutencao.DadosSaidaType;
import br.com.ralronex.soap.webservice.caixa.manutencao.IncluiBoletoSaidaType;
import br.com.ralronex.soap.webservice.caixa.manutencao.ServicoEntradaNegocialType;
import br.com.ralronex.soap.webservice.caixa.manutencao.ServicoSaidaNegocialType;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.TipoCodigoBarras;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;
import br.com.ralronex.tributos.domain.registroboletoonline.ErroBoletoRegistroOnline;
import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.exception.ManutencaoBancariaCEFException;
import br.com.ralronex.tributos.repository.BancoRepository;
import br.com.ralronex.tributos.repository.FormaPagamentoRepository;
import br.com.ralronex.tributos.repository.cnab240.ParametroCNAB240Repository;
import br.com.ralronex.tributos.repository.registroboletoonline.ErroBoletoRegistradoOnlineRepository;
import br.com.ralronex.tributos.service.integracaoboleto.IntegracaoBoletoRegistrado;
import br.com.ralronex.tributos.ws.soap.client.ManutencaoBancariaCEFClient;
import br.com.ralronex.tributos.ws.soap.client.dto.ManutecaoCobrancaBancariaCEFDTO;
import br.gov.obletor.sibar.CONTROLENEGOCIALTYPE;
import br.gov.obletor.sibar.MensagensControleNegocialType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@RequiredArgsConstructor
public class ManutencaoBancariaCEFService implements IntegracaoBoletoRegistrado {

    /**
     * Expected top-level CODRETORNO; any other value, or null, counts as a failure.
     */
    private static final String CODIGO_RETORNO_SUCESSO = "00";
    private static final String MENSAGEM_ERRO_ENVIO_BOLETO_REGISTRADO_PARA_CEF = "Erro ao enviar o boleto registrado para CEF";
    /**
     * Set on every boleto by beforeGenerateBoleto and later passed to the mod 11 check-digit
     * calculation.
     */
    private static final String MODALIDADE_CARTEIRA_CEF = "14";
    /**
     * Serves twice: as list index 0 into CONTROLENEGOCIAL and, as the text "0", as the business
     * return code that means success.
     */
    private static final Integer CODIGO_RETORNO_SUCESSO_CONTROLE_NEGOCIO = 0;

    private static final Logger LOGGER = LoggerFactory.getLogger(ManutencaoBancariaCEFService.class);

    private final ManutencaoBancariaCEFClient manutencaoBancariaCEFClient;

    private final ErroBoletoRegistradoOnlineRepository erroBoletoRegistradoOnlineRepository;

    private final ParametroCNAB240Repository parametroCNAB240Repository;

    private final BancoRepository bancoRepository;

    private final ObjectMapper mapper;

    private final PlatformTransactionManager transactionManager;

    private final FormaPagamentoRepository formaPagamentoRepository;


    /**
     * REQUIRES_NEW lets the error-log row commit on its own, even if an enclosing transaction
     * rolls back after the error below is thrown.
     */
    private final TransactionDefinition transactionDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

    @Override
    public ParametroCNAB240 getParametroCnab240ByBanco() {
        // Looks up the bank by the Caixa code and takes the first non-null parameter row; an empty
        // result raises EloValidationException.
        return parametroCNAB240Repository.findByBanco(bancoRepository.findOne(Banco.CODIGO_CAIXA_ECONOMICA))
            .stream()
            .filter(Objects::nonNull)
            .findFirst()
            .orElseThrow(() -> new EloValidationException("Parâmetro CNAB 240 não encontrado para o banco CEF!"));
    }

    @Override
    public CodigoBarrasDTO generateBoleto(Bloqueto boleto, ParametroCNAB240 parametroCNAB240) {
        CodigoBarrasDTO codigoBarrasDTO = new CodigoBarrasDTO();
        try {
            // The null check sits inside the try, so it also reaches the caller as
            // ManutencaoBancariaCEFException with BAD_REQUEST.
            if (Objects.isNull(boleto)) {
                throw new EloValidationException("Boleto não informado!");
            }

            ServicoEntradaNegocialType request = ManutecaoCobrancaBancariaCEFDTO.from(boleto, parametroCNAB240).getRequest();
            ServicoSaidaNegocialType response = manutencaoBancariaCEFClient.includeRegistryBoleto(request);

            // The failure is logged before throwing, and the same message built by
            // getErrorResponse becomes the exception text.
            if (!isResponseSucess(response)) {
                insertErroRegistroBoletoOnline(request, response, boleto, getErrorResponse(response));
                throw new EloValidationException(getErrorResponse(response));
            }

            LOGGER.info("Boleto registrado CEF enviado com sucesso!");

            // The Optional chain turns a null at any level (DADOS, INCLUIBOLETO) into a null value
            // instead of a NullPointerException.
            codigoBarrasDTO.setCodigoBarras(Optional.ofNullable(response.getDADOS())
                .map(DadosSaidaType::getINCLUIBOLETO)
                .map(IncluiBoletoSaidaType::getCODIGOBARRAS)
                .orElse(null));

            codigoBarrasDTO.setLinhaDigitavel(Optional.ofNullable(response.getDADOS())
                .map(DadosSaidaType::getINCLUIBOLETO)
                .map(IncluiBoletoSaidaType::getLINHADIGITAVEL)
                .orElse(null));


            // Splits the typeable line at offsets 0-10, 10-21, 21-32, 32-33 and 33-47, so campo4
            // is the single character at index 32. StringUtils.substring returns null for a null
            // line and clips a short one, so a 40-character line leaves campo5 with 7 characters.
            codigoBarrasDTO.setCampo1(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 0, 10));
            codigoBarrasDTO.setCampo2(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 10, 21));
            codigoBarrasDTO.setCampo3(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 21, 32));
            codigoBarrasDTO.setCampo4(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 32, 33));
            codigoBarrasDTO.setCampo5(StringUtils.substring(codigoBarrasDTO.getLinhaDigitavel(), 33, 47));

            // The two generate calls run only after the DTO holds the barcode and nosso número.
            // The check digit receives the modality set in beforeGenerateBoleto.
            codigoBarrasDTO.setNossoNumero(boleto.getNossoNumero());
            codigoBarrasDTO.generateCodigoBarrasFormatadoInterleaved2Of5();
            codigoBarrasDTO.generateDigitoVerificadorMod11(boleto.getModalidadeCarteira());

           // The QR text is written onto the boleto itself, not the DTO, and only when the
           // convênio uses PIX.
           if(boleto.getModeloBloqueto().getConvenio().getUtilizaPix()){
               boleto.setTextoQrCode(Optional.ofNullable(response.getDADOS())
                       .map(DadosSaidaType::getINCLUIBOLETO)
                       .map(IncluiBoletoSaidaType::getQRCODE)
                       .orElse(null));
           }

        } catch (Exception ex) {
            // Example text: the fixed CEF message, a colon, then the cause's message. The cause is
            // kept for the stack trace.
            String mensagemError = String.format("%s: %s", MENSAGEM_ERRO_ENVIO_BOLETO_REGISTRADO_PARA_CEF, ex.getMessage());
            LOGGER.error(mensagemError, ex);
            throw new ManutencaoBancariaCEFException(HttpStatus.BAD_REQUEST, mensagemError, ex);
        }

        return codigoBarrasDTO;
    }


    /**
     * Success needs a non-null response, CODRETORNO "00", non-null DADOS and a non-empty
     * CONTROLENEGOCIAL whose element 0 has CODRETORNO "0". A null or empty list gives false, and
     * so does "00" with a control code of "1".
     */
    private boolean isResponseSucess(ServicoSaidaNegocialType response) {
        return Objects.nonNull(response) && Objects.nonNull(response.getCODRETORNO()) &&
               response.getCODRETORNO().equals(CODIGO_RETORNO_SUCESSO) &&
               Objects.nonNull(response.getDADOS()) &&
               Optional.ofNullable(response.getDADOS().getCONTROLENEGOCIAL()).filter(controleNegocial -> !controleNegocial.isEmpty())
                       .map(controleNegocial -> controleNegocial.get(CODIGO_RETORNO_SUCESSO_CONTROLE_NEGOCIO))
                       .map(CONTROLENEGOCIALTYPE::getCODRETORNO)
                       .map(codRetorno -> codRetorno.equals(CODIGO_RETORNO_SUCESSO_CONTROLE_NEGOCIO.toString()))
                       .orElse(false);
    }

    /**
     * Picks the message from whichever level failed. It is called only after isResponseSucess has
     * returned false.
     */
    private String getErrorResponse(ServicoSaidaNegocialType response) {
        if (Objects.isNull(response)) {
            return "Retorno da integração boleto registrado CEF inválido!";
        }

        // A top-level failure gives "code - message", for example "30 - <MSGRETORNO>", plus a new
        // line with EXCECAO whenever DADOS is present.
        if (Objects.nonNull(response.getCODRETORNO()) && !response.getCODRETORNO().equals(CODIGO_RETORNO_SUCESSO)) {
            StringBuilder messageError = new StringBuilder(String.format("%s - %s", response.getCODRETORNO(), response.getMSGRETORNO()));
            if (Objects.nonNull(response.getDADOS())) {
                messageError.append(String.format("%n%s", response.getDADOS().getEXCECAO()));
            }
            return messageError.toString();
        } else if (Objects.nonNull(response.getDADOS()) && Objects.nonNull(response.getDADOS().getCONTROLENEGOCIAL()) && !response.getDADOS().getCONTROLENEGOCIAL().isEmpty()) {
            CONTROLENEGOCIALTYPE businessControl = response.getDADOS().getCONTROLENEGOCIAL().get(CODIGO_RETORNO_SUCESSO_CONTROLE_NEGOCIO);
            return String.format("%s - %s", businessControl.getCODRETORNO(), Optional.ofNullable(businessControl.getMENSAGENS()).map(MensagensControleNegocialType::getRETORNO).orElse(businessControl.getMSGRETORNO()));
        }

        // Reached when neither level yields detail, for example when there is a null top-level
        // code and no DADOS; the exception then carries an empty message.
        return "";
    }

    private void insertErroRegistroBoletoOnline(ServicoEntradaNegocialType request, ServicoSaidaNegocialType response, Bloqueto boleto, String observacao) {
        try {
            ErroBoletoRegistroOnline erroRegistroBoletoOnlineEntity = new ErroBoletoRegistroOnline();
            // Jackson serializes the request and response to JSON bytes so the exchange can be
            // inspected later.
            erroRegistroBoletoOnlineEntity.setRequest(mapper.writeValueAsBytes(request));
            erroRegistroBoletoOnlineEntity.setResponse(mapper.writeValueAsBytes(response));
            erroRegistroBoletoOnlineEntity.setDataHoraIntegracao(LocalDateTime.now());
            erroRegistroBoletoOnlineEntity.setIdBoleto(boleto.getId_2());
            erroRegistroBoletoOnlineEntity.setDetalhes(observacao);

            // Runs the save in its own new transaction built from the shared definition above.
            new TransactionTemplate(transactionManager, transactionDefinition).execute(status -> erroBoletoRegistradoOnlineRepository.save(erroRegistroBoletoOnlineEntity));
        } catch (Exception ex) {
            LOGGER.error("Erro ao salvar log de emissão resposta no registro de boleto CEF", ex);
        }
    }

    @Override
    public TipoCodigoBarras getTipoCodigoBarras() {
        return TipoCodigoBarras.BOLETO_BANCARIO_CAIXA_SIGCB_REGISTRADA;
    }

    @Override
    public void beforeGenerateBoleto(Bloqueto boleto) {
        // Only a blank nosso número is generated: entidade, then the exercício text without its
        // first two characters, then the bloqueto number left-padded to 12 zeros, with a null
        // number treated as 0. With entidade 5, a four-digit exercício and bloqueto 123, the
        // result is "5", two digits, then "000000000123".
        if(StringUtils.isBlank(boleto.getNossoNumero())) {
            boleto.setNossoNumero(String.format("%s%s%s",
                boleto.getEntidade(),
                StringUtils.substring(boleto.getExercicioBloqueto().toString(), 2),
                StringUtils.leftPad(Optional.ofNullable(boleto.getBloqueto()).orElse(0L).toString(), 12, "0")));
        }
        // The modality is overwritten even when the nosso número was already set.
        boleto.setModalidadeCarteira(MODALIDADE_CARTEIRA_CEF);
    }
}
