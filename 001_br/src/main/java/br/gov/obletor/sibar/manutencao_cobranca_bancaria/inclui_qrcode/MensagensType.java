/*
 * Holds the MENSAGENS element of the inclui_qrcode business output, which carries one RETORNO
 * text.
 */
package br.gov.obletor.sibar.manutencao_cobranca_bancaria.inclui_qrcode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mensagens_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/inclui_qrcode", propOrder = {
    "retorno"
})
public class MensagensType {

    // Text from the bank; it is null when the element is absent.
    @XmlElement(name = "RETORNO")
    protected String retorno;

    public String getRETORNO() {
        return retorno;
    }

    public void setRETORNO(String value) {
        this.retorno = value;
    }
}
