/*
 * Builds the JAXB-bound objects of the altera_qrcode schema and wraps its two top-level messages
 * as named XML elements. The no-argument create methods each return a new instance of one bound
 * type, resolved from this package because none is imported. createSERVICOENTRADA and
 * createSERVICOSAIDA pair a request or response body with its element name so it can be marshalled
 * as a document root. No state is kept beyond the two constant names.
 */
package br.gov.obletor.sibar.manutencao_cobranca_bancaria.altera_qrcode;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _SERVICOENTRADA_QNAME = new QName("http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/altera_qrcode", "SERVICO_ENTRADA");
    private final static QName _SERVICOSAIDA_QNAME = new QName("http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/altera_qrcode", "SERVICO_SAIDA");

    public ObjectFactory() {
    }

    public JurosType createJurosType() {
        return new JurosType();
    }

    public ServicoEntradaNegocialType createServicoEntradaNegocialType() {
        return new ServicoEntradaNegocialType();
    }

    public DescontoType createDescontoType() {
        return new DescontoType();
    }

    public MensagensType createMensagensType() {
        return new MensagensType();
    }

    public DevedorType createDevedorType() {
        return new DevedorType();
    }

    public DadosEntradaNegocialType createDadosEntradaNegocialType() {
        return new DadosEntradaNegocialType();
    }

    public DadosSaidaNegocialType createDadosSaidaNegocialType() {
        return new DadosSaidaNegocialType();
    }

    public MultaType createMultaType() {
        return new MultaType();
    }

    public EnderecoType createEnderecoType() {
        return new EnderecoType();
    }

    public QrcodeType createQrcodeType() {
        return new QrcodeType();
    }

    public ServicoSaidaNegocialType createServicoSaidaNegocialType() {
        return new ServicoSaidaNegocialType();
    }

    @XmlElementDecl(namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/altera_qrcode", name = "SERVICO_ENTRADA")
    public JAXBElement<ServicoEntradaNegocialType> createSERVICOENTRADA(ServicoEntradaNegocialType value) {
        // A null scope makes JAXBElement treat SERVICO_ENTRADA as a global element; a null value
        // is accepted and marks the element nil.
        return new JAXBElement<ServicoEntradaNegocialType>(_SERVICOENTRADA_QNAME, ServicoEntradaNegocialType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/altera_qrcode", name = "SERVICO_SAIDA")
    public JAXBElement<ServicoSaidaNegocialType> createSERVICOSAIDA(ServicoSaidaNegocialType value) {
        // Same wrapping as the request, for the response body under SERVICO_SAIDA.
        return new JAXBElement<ServicoSaidaNegocialType>(_SERVICOSAIDA_QNAME, ServicoSaidaNegocialType.class, null, value);
    }

}
