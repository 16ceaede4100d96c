/*
 * Address of the inclui_qrcode debtor, nested in DEVEDOR as LOGRADOURO, CIDADE, UF and CEP in that
 * order.
 */
package br.gov.obletor.sibar.manutencao_cobranca_bancaria.inclui_qrcode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "endereco_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/inclui_qrcode", propOrder = {
    "logradouro",
    "cidade",
    "uf",
    "cep"
})
public class EnderecoType {

    @XmlElement(name = "LOGRADOURO")
    protected String logradouro;
    @XmlElement(name = "CIDADE")
    protected String cidade;
    // Taken as given; nothing here checks its length or letter case.
    @XmlElement(name = "UF")
    protected String uf;
    // An Integer, so the hyphen must be removed before parsing and a leading zero is lost:
    // 01310-100 becomes 1310100, which is written with seven digits.
    @XmlElement(name = "CEP")
    protected Integer cep;

    public String getLOGRADOURO() {
        return logradouro;
    }

    public void setLOGRADOURO(String value) {
        this.logradouro = value;
    }

    public String getCIDADE() {
        return cidade;
    }

    public void setCIDADE(String value) {
        this.cidade = value;
    }

    public String getUF() {
        return uf;
    }

    public void setUF(String value) {
        this.uf = value;
    }

    public Integer getCEP() {
        return cep;
    }

    public void setCEP(Integer value) {
        this.cep = value;
    }
}
