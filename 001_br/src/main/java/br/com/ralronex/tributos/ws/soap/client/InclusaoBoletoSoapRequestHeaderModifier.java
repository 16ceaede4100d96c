package br.com.ralronex.tributos.ws.soap.client;

import org.springframework.stereotype.Component;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.soap.SoapMessage;

/**
 * Runs before the INCLUI_BOLETO request leaves: the bank's service dispatches on the SOAPAction
 * header, so the request is marked with the IncluiBoleto action.
 */
@Component
public class InclusaoBoletoSoapRequestHeaderModifier implements WebServiceMessageCallback {

    static final String SOAP_ACTION_INCLUI_BOLETO = "IncluiBoleto";

    @Override
    public void doWithMessage(WebServiceMessage message) {
        ((SoapMessage) message).setSoapAction(SOAP_ACTION_INCLUI_BOLETO);
    }
}
