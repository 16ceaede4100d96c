/*
 * Builds a client for two remote operations, each sent as a SOAP request to a given URL and
 * answered with plain text. getServerCraPort captures the URL and credentials in an anonymous
 * port. Each port method puts its arguments in an insertion-ordered map and passes them, with the
 * operation name, to chamar. chamar builds and sends the message over a connection it opens and
 * closes itself, and reduces the response body to the text of one element. A SOAP fault or a
 * SOAPException reaches the caller as a RemoteException.
 */
package br.com.ralronex.tributos.service.integracaoprotestocra.servercra;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Gives the port of the CRA web service at the address the caller read from its parameters. Calls
 * are SOAP 1.1 RPC requests (namespace urn:ServerCra) authenticated by HTTP Basic with the CRA
 * user and password; the answer is the text of the first element of the response.
 */
@Component
public class ServerCraLocator {

    /**
     * Used both in the SOAPAction header, e.g. "urn:ServerCra#consulta", and as the namespace of
     * the operation element under the prefix "cra".
     */
    static final String NAMESPACE = "urn:ServerCra";

    /**
     * Nothing is sent here; every call on the returned port reuses the url, usuario and senha
     * captured now.
     */
    public ServerCraPortType getServerCraPort(URL url, String usuario, String senha) {
        return new ServerCraPortType() {
            @Override
            public String remessa(String userArq, String xml) throws RemoteException {
                // LinkedHashMap keeps insertion order, so user_arq is written before user_dados
                // inside the operation element.
                Map<String, String> parametros = new LinkedHashMap<>();
                parametros.put("user_arq", userArq);
                parametros.put("user_dados", xml);
                return chamar(url, usuario, senha, "remessa", parametros);
            }

            @Override
            public String consulta(String nossoNumero, String numeroTitulo) throws RemoteException {
                Map<String, String> parametros = new LinkedHashMap<>();
                parametros.put("nosso_numero", nossoNumero);
                parametros.put("numero_titulo", numeroTitulo);
                return chamar(url, usuario, senha, "consulta", parametros);
            }
        };
    }

    /**
     * Each call opens its own connection and closes it in finally, whether it returns or throws.
     */
    private static String chamar(URL url, String usuario, String senha, String operacao, Map<String, String> parametros)
            throws RemoteException {
        SOAPConnection connection = null;
        try {
            SOAPMessage request = MessageFactory.newInstance().createMessage();
            request.getMimeHeaders().addHeader("SOAPAction", NAMESPACE + "#" + operacao);
            // A null user or password becomes an empty string, so a null user with password "x" is
            // encoded from ":x".
            request.getMimeHeaders().addHeader("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((Objects.toString(usuario, "") + ":" + Objects.toString(senha, "")).getBytes(StandardCharsets.UTF_8)));
            SOAPElement elementoOperacao = request.getSOAPBody().addChildElement(operacao, "cra", NAMESPACE);
            for (Map.Entry<String, String> parametro : parametros.entrySet()) {
                // A null value becomes an empty text node, so the parameter element is still sent.
                elementoOperacao.addChildElement(parametro.getKey()).addTextNode(Objects.toString(parametro.getValue(), ""));
            }
            // Applies the MIME header and body changes to the message before it is sent.
            request.saveChanges();

            connection = SOAPConnectionFactory.newInstance().createConnection();
            SOAPMessage response = connection.call(request, url);
            SOAPBody body = response.getSOAPBody();
            // A fault is checked before any result is read; its fault string becomes the exception
            // message.
            if (body.hasFault()) {
                throw new RemoteException(body.getFault().getFaultString());
            }
            // primeiroElemento skips text and other non-element nodes, so whitespace between tags
            // does not change the result.
            Element resposta = primeiroElemento(body);
            if (Objects.isNull(resposta)) {
                throw new RemoteException(String.format("Resposta vazia do CRA para a operação %s.", operacao));
            }
            Element retorno = primeiroElemento(resposta);
            // With a body like <xResponse><r>abc</r></xResponse> the answer is "abc"; if the
            // wrapper has no child element, its own text content is returned.
            return Objects.nonNull(retorno) ? retorno.getTextContent() : resposta.getTextContent();
        } catch (SOAPException e) {
            throw new RemoteException(String.format("Erro na chamada da operação %s do CRA: %s", operacao, e.getMessage()), e);
        } finally {
            // The connection is still null when the failure came before it was created.
            if (Objects.nonNull(connection)) {
                try {
                    connection.close();
                } catch (SOAPException ignored) {
                    // the answer, or the error, is already taken
                }
            }
        }
    }

    /**
     * Returns the first direct child that is an element, or null when the node has no element
     * children.
     */
    private static Element primeiroElemento(Node pai) {
        for (Node filho = pai.getFirstChild(); Objects.nonNull(filho); filho = filho.getNextSibling()) {
            if (filho.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) filho;
            }
        }
        return null;
    }
}
