// Stand-in for the JAXB registry of the bank's boleto maintenance SOAP service (SIBAR
// manutencao_cobranca_bancaria, boleto/externo): declares the SERVICO_ENTRADA request root and the
// SERVICO_SAIDA reply root.
package br.com.ralronex.soap.webservice.caixa.manutencao;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    public static final String NAMESPACE = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/boleto/externo";

    private final static QName _SERVICOENTRADA_QNAME = new QName(NAMESPACE, "SERVICO_ENTRADA");
    private final static QName _SERVICOSAIDA_QNAME = new QName(NAMESPACE, "SERVICO_SAIDA");

    public ObjectFactory() {
    }

    public ServicoEntradaNegocialType createServicoEntradaNegocialType() {
        return new ServicoEntradaNegocialType();
    }

    public ServicoSaidaNegocialType createServicoSaidaNegocialType() {
        return new ServicoSaidaNegocialType();
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "SERVICO_ENTRADA")
    public JAXBElement<ServicoEntradaNegocialType> createSERVICOENTRADA(ServicoEntradaNegocialType value) {
        return new JAXBElement<ServicoEntradaNegocialType>(_SERVICOENTRADA_QNAME, ServicoEntradaNegocialType.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "SERVICO_SAIDA")
    public JAXBElement<ServicoSaidaNegocialType> createSERVICOSAIDA(ServicoSaidaNegocialType value) {
        return new JAXBElement<ServicoSaidaNegocialType>(_SERVICOSAIDA_QNAME, ServicoSaidaNegocialType.class, null, value);
    }
}
