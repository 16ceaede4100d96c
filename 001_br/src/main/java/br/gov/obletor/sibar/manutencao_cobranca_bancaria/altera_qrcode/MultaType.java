/*
 * Fine rule of an altera_qrcode charge, written as two elements in propOrder order.
 */
package br.gov.obletor.sibar.manutencao_cobranca_bancaria.altera_qrcode;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * MODALIDADE says whether VALOR_PERCENTUAL is a fixed value or a percentage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multa_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/altera_qrcode", propOrder = {
    "modalidade",
    "valorpercentual"
})
public class MultaType {

    // Integer, so a null omits MODALIDADE instead of sending 0; its codes are not listed in this
    // class.
    @XmlElement(name = "MODALIDADE")
    protected Integer modalidade;
    // Interpreted through MODALIDADE; the BigDecimal scale is written as set, so 2 and 2.00
    // produce different text.
    @XmlElement(name = "VALOR_PERCENTUAL")
    protected BigDecimal valorpercentual;

    public Integer getMODALIDADE() {
        return modalidade;
    }

    public void setMODALIDADE(Integer value) {
        this.modalidade = value;
    }

    public BigDecimal getVALORPERCENTUAL() {
        return valorpercentual;
    }

    public void setVALORPERCENTUAL(BigDecimal value) {
        this.valorpercentual = value;
    }
}
