/*
 * Does the same for the inclui_qrcode schema: a factory method for each bound type and wrappers
 * that name the request and response roots. The types share simple names with those of
 * altera_qrcode but resolve to this package, so the two factories are not interchangeable. Each
 * create method returns a new instance. The SERVICO_ENTRADA and SERVICO_SAIDA wrappers use this
 * package's namespace, which keeps these messages apart from altera_qrcode messages of the same
 * name.
 */
package br.gov.obletor.sibar.manutencao_cobranca_bancaria.inclui_qrcode;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _SERVICOSAIDA_QNAME = new QName("http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/inclui_qrcode", "SERVICO_SAIDA");
    private final static QName _SERVICOENTRADA_QNAME = new QName("http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/inclui_qrcode", "SERVICO_ENTRADA");

    public ObjectFactory() {
    }

    public DescontoType createDescontoType() {
        return new DescontoType();
    }

    public MensagensType createMensagensType() {
        return new MensagensType();
    }

    public MultaType createMultaType() {
        return new MultaType();
    }

    public ServicoEntradaNegocialType createServicoEntradaNegocialType() {
        return new ServicoEntradaNegocialType();
    }

    public JurosType createJurosType() {
        return new JurosType();
    }

    public ServicoSaidaNegocialType createServicoSaidaNegocialType() {
        return new ServicoSaidaNegocialType();
    }

    public DadosSaidaNegocialType createDadosSaidaNegocialType() {
        return new DadosSaidaNegocialType();
    }

    public DadosEntradaNegocialType createDadosEntradaNegocialType() {
        return new DadosEntradaNegocialType();
    }

    public EnderecoType createEnderecoType() {
        return new EnderecoType();
    }

    public DevedorType createDevedorType() {
        return new DevedorType();
    }

    public QrcodeType createQrcodeType() {
        return new QrcodeType();
    }

    @XmlElementDecl(namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/inclui_qrcode", name = "SERVICO_SAIDA")
    public JAXBElement<ServicoSaidaNegocialType> createSERVICOSAIDA(ServicoSaidaNegocialType value) {
        // A null scope registers SERVICO_SAIDA as a global element; the body is wrapped as given,
        // and null marks the element nil.
        return new JAXBElement<ServicoSaidaNegocialType>(_SERVICOSAIDA_QNAME, ServicoSaidaNegocialType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/inclui_qrcode", name = "SERVICO_ENTRADA")
    public JAXBElement<ServicoEntradaNegocialType> createSERVICOENTRADA(ServicoEntradaNegocialType value) {
        // Wraps the request body the same way under SERVICO_ENTRADA.
        return new JAXBElement<ServicoEntradaNegocialType>(_SERVICOENTRADA_QNAME, ServicoEntradaNegocialType.class, null, value);
    }

}
