/*
 * Carries the DADOS part of an inclui_qrcode call, holding the one QRCODE structure that describes
 * the charge.
 */
package br.gov.obletor.sibar.manutencao_cobranca_bancaria.inclui_qrcode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dados_entrada_negocial_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/inclui_qrcode", propOrder = {
    "qrcode"
})
public class DadosEntradaNegocialType {

    // This is the QrcodeType of the inclui_qrcode package; the altera_qrcode package has a class
    // with the same name in another namespace.
    @XmlElement(name = "QRCODE")
    protected QrcodeType qrcode;

    public QrcodeType getQRCODE() {
        return qrcode;
    }

    public void setQRCODE(QrcodeType value) {
        this.qrcode = value;
    }
}
