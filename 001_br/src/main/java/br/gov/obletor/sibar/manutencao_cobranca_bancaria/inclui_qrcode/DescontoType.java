/*
 * Discount element of an inclui_qrcode charge, written as MODALIDADE, DATA and VALOR_PERCENTUAL in
 * that order.
 */
package br.gov.obletor.sibar.manutencao_cobranca_bancaria.inclui_qrcode;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Discount granted for payment up to DATA; MODALIDADE says whether VALOR_PERCENTUAL is a value or
 * a percentage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "desconto_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/inclui_qrcode", propOrder = {
    "modalidade",
    "data",
    "valorpercentual"
})
public class DescontoType {

    // Integer rather than int, so a null leaves the element out instead of sending 0; the codes it
    // takes are not defined in this class.
    @XmlElement(name = "MODALIDADE")
    protected Integer modalidade;
    // Written as an xsd:date; DatatypeFactory.newXMLGregorianCalendarDate(year, month, day,
    // DatatypeConstants.FIELD_UNDEFINED) gives just the day, with a month counted from 1.
    @XmlElement(name = "DATA")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar data;
    // BigDecimal keeps the scale it was given, so 5 and 5.00 are written as typed.
    @XmlElement(name = "VALOR_PERCENTUAL")
    protected BigDecimal valorpercentual;

    public Integer getMODALIDADE() {
        return modalidade;
    }

    public void setMODALIDADE(Integer value) {
        this.modalidade = value;
    }

    public XMLGregorianCalendar getDATA() {
        return data;
    }

    public void setDATA(XMLGregorianCalendar value) {
        this.data = value;
    }

    public BigDecimal getVALORPERCENTUAL() {
        return valorpercentual;
    }

    public void setVALORPERCENTUAL(BigDecimal value) {
        this.valorpercentual = value;
    }
}
