// Stand-in for the JAXB binding of CONTROLE_NEGOCIAL_TYPE, the business-control block that the
// bank's SIBAR SOAP services return in DADOS (namespace http://obletor.gov.br/sibar).
package br.gov.obletor.sibar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * COD_RETORNO is kept as text; "0" means the operation was carried out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CONTROLE_NEGOCIAL_TYPE", namespace = "http://obletor.gov.br/sibar", propOrder = {
    "origemretorno",
    "codretorno",
    "msgretorno",
    "mensagens"
})
public class CONTROLENEGOCIALTYPE {

    @XmlElement(name = "ORIGEM_RETORNO")
    protected String origemretorno;
    @XmlElement(name = "COD_RETORNO", required = true)
    protected String codretorno;
    @XmlElement(name = "MSG_RETORNO")
    protected String msgretorno;
    @XmlElement(name = "MENSAGENS")
    protected MensagensControleNegocialType mensagens;

    public String getORIGEMRETORNO() {
        return origemretorno;
    }

    public void setORIGEMRETORNO(String value) {
        this.origemretorno = value;
    }

    public String getCODRETORNO() {
        return codretorno;
    }

    public void setCODRETORNO(String value) {
        this.codretorno = value;
    }

    public String getMSGRETORNO() {
        return msgretorno;
    }

    public void setMSGRETORNO(String value) {
        this.msgretorno = value;
    }

    public MensagensControleNegocialType getMENSAGENS() {
        return mensagens;
    }

    public void setMENSAGENS(MensagensControleNegocialType value) {
        this.mensagens = value;
    }
}
