// Stand-in for the JAXB binding of HEADER_BARRAMENTO_TYPE, the bus header that the bank's SIBAR
// SOAP services carry in every request and reply (namespace http://obletor.gov.br/sibar).
package br.gov.obletor.sibar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The child elements are unqualified; only the HEADER element that holds them is in the sibar
 * namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HEADER_BARRAMENTO_TYPE", namespace = "http://obletor.gov.br/sibar", propOrder = {
    "versao",
    "autenticacao",
    "usuarioservico",
    "operacao",
    "sistemaorigem",
    "datahora"
})
public class HEADERBARRAMENTOTYPE {

    @XmlElement(name = "VERSAO", required = true)
    protected String versao;
    @XmlElement(name = "AUTENTICACAO")
    protected String autenticacao;
    @XmlElement(name = "USUARIO_SERVICO")
    protected String usuarioservico;
    @XmlElement(name = "OPERACAO", required = true)
    protected String operacao;
    @XmlElement(name = "SISTEMA_ORIGEM", required = true)
    protected String sistemaorigem;
    @XmlElement(name = "DATA_HORA", required = true)
    protected String datahora;

    public String getVERSAO() {
        return versao;
    }

    public void setVERSAO(String value) {
        this.versao = value;
    }

    public String getAUTENTICACAO() {
        return autenticacao;
    }

    public void setAUTENTICACAO(String value) {
        this.autenticacao = value;
    }

    public String getUSUARIOSERVICO() {
        return usuarioservico;
    }

    public void setUSUARIOSERVICO(String value) {
        this.usuarioservico = value;
    }

    public String getOPERACAO() {
        return operacao;
    }

    public void setOPERACAO(String value) {
        this.operacao = value;
    }

    public String getSISTEMAORIGEM() {
        return sistemaorigem;
    }

    public void setSISTEMAORIGEM(String value) {
        this.sistemaorigem = value;
    }

    public String getDATAHORA() {
        return datahora;
    }

    public void setDATAHORA(String value) {
        this.datahora = value;
    }
}
