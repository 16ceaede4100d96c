// Stand-in for the JAXB binding of INCLUI_BOLETO in a reply of the bank's boleto maintenance SOAP
// service (SIBAR manutencao_cobranca_bancaria, boleto/externo): the registered boleto's bar code,
// linha digitável and, for hybrid titles, the Pix QR code text.
package br.com.ralronex.soap.webservice.caixa.manutencao;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "inclui_boleto_saida_Type", namespace = ObjectFactory.NAMESPACE, propOrder = {
    "codigobarras",
    "linhadigitavel",
    "qrcode"
})
public class IncluiBoletoSaidaType {

    @XmlElement(name = "CODIGO_BARRAS")
    protected String codigobarras;
    @XmlElement(name = "LINHA_DIGITAVEL")
    protected String linhadigitavel;
    @XmlElement(name = "QRCODE")
    protected String qrcode;

    public String getCODIGOBARRAS() {
        return codigobarras;
    }

    public void setCODIGOBARRAS(String value) {
        this.codigobarras = value;
    }

    public String getLINHADIGITAVEL() {
        return linhadigitavel;
    }

    public void setLINHADIGITAVEL(String value) {
        this.linhadigitavel = value;
    }

    public String getQRCODE() {
        return qrcode;
    }

    public void setQRCODE(String value) {
        this.qrcode = value;
    }
}
