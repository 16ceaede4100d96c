// Stand-in for the JAXB binding of DADOS in a request to the bank's boleto maintenance SOAP service
// (SIBAR manutencao_cobranca_bancaria, boleto/externo); it holds the INCLUI_BOLETO operation.
package br.com.ralronex.soap.webservice.caixa.manutencao;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dados_entrada_Type", namespace = ObjectFactory.NAMESPACE, propOrder = {
    "incluiboleto"
})
public class DadosEntradaType {

    @XmlElement(name = "INCLUI_BOLETO")
    protected IncluiBoletoEntradaType incluiboleto;

    public IncluiBoletoEntradaType getINCLUIBOLETO() {
        return incluiboleto;
    }

    public void setINCLUIBOLETO(IncluiBoletoEntradaType value) {
        this.incluiboleto = value;
    }
}
