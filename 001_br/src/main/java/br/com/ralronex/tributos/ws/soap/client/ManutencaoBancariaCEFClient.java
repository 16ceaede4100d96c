/*
 * Sends a registered-boleto inclusion request to the bank's SOAP service and returns the
 * unmarshalled response body. The endpoint URL is read from a general parameter of the tax module
 * on each call. The request is wrapped in a JAXB element through the generated ObjectFactory, then
 * marshalled by the inherited Spring-WS template. The injected header modifier is passed as the
 * message callback, so it can change the outgoing message before it is sent.
 */
package br.com.ralronex.tributos.ws.soap.client;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.soap.webservice.caixa.manutencao.ObjectFactory;
import br.com.ralronex.soap.webservice.caixa.manutencao.ServicoEntradaNegocialType;
import br.com.ralronex.soap.webservice.caixa.manutencao.ServicoSaidaNegocialType;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.service.ParametroGeralService;

import java.util.Optional;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ws.client.core.support.WebServiceGatewaySupport;

public class ManutencaoBancariaCEFClient extends WebServiceGatewaySupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManutencaoBancariaCEFClient.class);

    @Autowired
    private InclusaoBoletoSoapRequestHeaderModifier inclusaoBoletoSoapRequestHeaderModifier;

    @Autowired
    private ParametroGeralService parametroGeralService;

    /**
     * Returns null when the template gives back no body, instead of throwing.
     */
    public ServicoSaidaNegocialType includeRegistryBoleto(final ServicoEntradaNegocialType request) {
        LOGGER.info("Realizando a inclusão de boleto registrado CEF. request {}", request);
        final String urlApiBoletoCEF = parametroGeralService.getParamValueAsString(ParametroGeralEnum.BOLETO_CEF_URLAPI, ModuloEnum.MODULO_TRIBUTARIO.getValue());

        // The template returns Object, so the result is cast to the JAXBElement type before its
        // value is unwrapped.
        ServicoSaidaNegocialType response = Optional.ofNullable(
                (JAXBElement<ServicoSaidaNegocialType>)
                        getWebServiceTemplate().marshalSendAndReceive(urlApiBoletoCEF, new ObjectFactory().createSERVICOENTRADA(request),
                                inclusaoBoletoSoapRequestHeaderModifier))
                .map(JAXBElement::getValue)
                .orElse(null);

        LOGGER.info("Realizado a inclusão de boleto registrado CEF. response {}", response);
        return response;
    }

}
