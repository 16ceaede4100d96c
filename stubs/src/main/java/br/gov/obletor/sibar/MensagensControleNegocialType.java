// Stand-in for the JAXB binding of MensagensControleNegocialType, the messages of a business-control
// block returned by the bank's SIBAR SOAP services (namespace http://obletor.gov.br/sibar).
package br.gov.obletor.sibar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MensagensControleNegocialType", namespace = "http://obletor.gov.br/sibar", propOrder = {
    "retorno"
})
public class MensagensControleNegocialType {

    @XmlElement(name = "RETORNO")
    protected String retorno;

    public String getRETORNO() {
        return retorno;
    }

    public void setRETORNO(String value) {
        this.retorno = value;
    }
}
