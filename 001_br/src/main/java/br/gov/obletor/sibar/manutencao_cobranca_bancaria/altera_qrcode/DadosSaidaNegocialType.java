/*
 * Maps the DADOS part of an altera_qrcode reply. JAXB fills the fields directly (field access) in
 * propOrder order, and the uppercase accessors exist only for Java callers.
 */
package br.gov.obletor.sibar.manutencao_cobranca_bancaria.altera_qrcode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Either EXCECAO, or the business messages with the QR code text (the Pix copy-and-paste
 * payload).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dados_saida_negocial_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/altera_qrcode", propOrder = {
    "excecao",
    "mensagens",
    "qrcode"
})
public class DadosSaidaNegocialType {

    // When EXCECAO is filled, MENSAGENS and QRCODE may be absent and so null here, so read it
    // first.
    @XmlElement(name = "EXCECAO")
    protected String excecao;
    @XmlElement(name = "MENSAGENS")
    protected MensagensType mensagens;
    // A plain String with the returned QR code text, unlike the request side, where QRCODE is a
    // whole QrcodeType structure.
    @XmlElement(name = "QRCODE")
    protected String qrcode;

    public String getEXCECAO() {
        return excecao;
    }

    public void setEXCECAO(String value) {
        this.excecao = value;
    }

    public MensagensType getMENSAGENS() {
        return mensagens;
    }

    public void setMENSAGENS(MensagensType value) {
        this.mensagens = value;
    }

    public String getQRCODE() {
        return qrcode;
    }

    public void setQRCODE(String value) {
        this.qrcode = value;
    }
}
