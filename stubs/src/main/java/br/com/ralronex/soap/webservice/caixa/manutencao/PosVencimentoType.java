// Stand-in for the JAXB binding of POS_VENCIMENTO of a title in the bank's boleto maintenance SOAP
// service (SIBAR manutencao_cobranca_bancaria, boleto/externo): what the bank does after the due
// date (PROTESTAR or DEVOLVER) and after how many days.
package br.com.ralronex.soap.webservice.caixa.manutencao;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pos_vencimento_Type", namespace = ObjectFactory.NAMESPACE, propOrder = {
    "acao",
    "numerodias"
})
public class PosVencimentoType {

    @XmlElement(name = "ACAO", required = true)
    protected String acao;
    @XmlElement(name = "NUMERO_DIAS")
    protected Short numerodias;

    public String getACAO() {
        return acao;
    }

    public void setACAO(String value) {
        this.acao = value;
    }

    public Short getNUMERODIAS() {
        return numerodias;
    }

    public void setNUMERODIAS(Short value) {
        this.numerodias = value;
    }
}
