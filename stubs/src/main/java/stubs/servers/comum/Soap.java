// Stand-in support for the outside SOAP services (the CEF boleto service, the CRA protest web
// service): reads the payload of a SOAP 1.1 request and writes a SOAP 1.1 reply or fault.
package stubs.servers.comum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Soap {

    private Soap() {
    }

    /**
     * The first element of the body of the SOAP request, or null when there is none.
     */
    public static Element payload(HttpServletRequest request) throws IOException, SOAPException {
        MimeHeaders headers = new MimeHeaders();
        for (String nome : Collections.list(request.getHeaderNames())) {
            for (String valor : Collections.list(request.getHeaders(nome))) {
                headers.addHeader(nome, valor);
            }
        }
        try (InputStream corpo = request.getInputStream()) {
            SOAPBody body = MessageFactory.newInstance().createMessage(headers, corpo).getSOAPBody();
            for (Node filho = body.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
                if (filho instanceof Element) {
                    return (Element) filho;
                }
            }
            return null;
        }
    }

    /**
     * A new reply message whose body the caller fills.
     */
    public static SOAPMessage resposta() throws SOAPException {
        return MessageFactory.newInstance().createMessage();
    }

    public static ResponseEntity<byte[]> enviar(SOAPMessage mensagem, HttpStatus status) throws IOException, SOAPException {
        mensagem.saveChanges();
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        mensagem.writeTo(saida);
        return ResponseEntity.status(status).contentType(new MediaType("text", "xml", StandardCharsets.UTF_8)).body(saida.toByteArray());
    }

    /**
     * A SOAP 1.1 fault (HTTP 500) with the given fault code (Client or Server) and text.
     */
    public static ResponseEntity<byte[]> falha(String codigo, String texto) {
        try {
            SOAPMessage mensagem = resposta();
            SOAPFault fault = mensagem.getSOAPBody().addFault();
            fault.setFaultCode(mensagem.getSOAPPart().getEnvelope().createName(codigo, "SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/"));
            fault.setFaultString(texto);
            return enviar(mensagem, HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (IOException | SOAPException e) {
            throw new IllegalStateException("Não foi possível montar a falha SOAP", e);
        }
    }
}
