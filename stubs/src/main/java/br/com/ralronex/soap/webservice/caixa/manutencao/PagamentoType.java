// Stand-in for the JAXB binding of PAGAMENTO of a title in the bank's boleto maintenance SOAP
// service (SIBAR manutencao_cobranca_bancaria, boleto/externo): how many payments are accepted, of
// which kind, and the amount limits.
package br.com.ralronex.soap.webservice.caixa.manutencao;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pagamento_Type", namespace = ObjectFactory.NAMESPACE, propOrder = {
    "quantidadepermitida",
    "tipo",
    "valorminimo",
    "valormaximo"
})
public class PagamentoType {

    @XmlElement(name = "QUANTIDADE_PERMITIDA")
    protected Short quantidadepermitida;
    @XmlElement(name = "TIPO", required = true)
    protected String tipo;
    @XmlElement(name = "VALOR_MINIMO")
    protected BigDecimal valorminimo;
    @XmlElement(name = "VALOR_MAXIMO")
    protected BigDecimal valormaximo;

    public Short getQUANTIDADEPERMITIDA() {
        return quantidadepermitida;
    }

    public void setQUANTIDADEPERMITIDA(Short value) {
        this.quantidadepermitida = value;
    }

    public String getTIPO() {
        return tipo;
    }

    public void setTIPO(String value) {
        this.tipo = value;
    }

    public BigDecimal getVALORMINIMO() {
        return valorminimo;
    }

    public void setVALORMINIMO(BigDecimal value) {
        this.valorminimo = value;
    }

    public BigDecimal getVALORMAXIMO() {
        return valormaximo;
    }

    public void setVALORMAXIMO(BigDecimal value) {
        this.valormaximo = value;
    }
}
