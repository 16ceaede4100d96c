// Stand-in for the JAXB binding of MULTA of a title in the bank's boleto maintenance SOAP service
// (SIBAR manutencao_cobranca_bancaria, boleto/externo): start date and either a fixed VALOR or a
// PERCENTUAL.
package br.com.ralronex.soap.webservice.caixa.manutencao;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multa_Type", namespace = ObjectFactory.NAMESPACE, propOrder = {
    "data",
    "valor",
    "percentual"
})
public class MultaType {

    @XmlElement(name = "DATA")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar data;
    @XmlElement(name = "VALOR")
    protected BigDecimal valor;
    @XmlElement(name = "PERCENTUAL")
    protected BigDecimal percentual;

    public XMLGregorianCalendar getDATA() {
        return data;
    }

    public void setDATA(XMLGregorianCalendar value) {
        this.data = value;
    }

    public BigDecimal getVALOR() {
        return valor;
    }

    public void setVALOR(BigDecimal value) {
        this.valor = value;
    }

    public BigDecimal getPERCENTUAL() {
        return percentual;
    }

    public void setPERCENTUAL(BigDecimal value) {
        this.percentual = value;
    }
}
