// Stand-in for the JAXB binding of INCLUI_BOLETO in a request to the bank's boleto maintenance SOAP
// service (SIBAR manutencao_cobranca_bancaria, boleto/externo): the beneficiary code and the title.
package br.com.ralronex.soap.webservice.caixa.manutencao;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "inclui_boleto_entrada_Type", namespace = ObjectFactory.NAMESPACE, propOrder = {
    "codigobeneficiario",
    "titulo"
})
public class IncluiBoletoEntradaType {

    @XmlElement(name = "CODIGO_BENEFICIARIO")
    protected int codigobeneficiario;
    @XmlElement(name = "TITULO", required = true)
    protected TituloEntradaType titulo;

    public int getCODIGOBENEFICIARIO() {
        return codigobeneficiario;
    }

    public void setCODIGOBENEFICIARIO(int value) {
        this.codigobeneficiario = value;
    }

    public TituloEntradaType getTITULO() {
        return titulo;
    }

    public void setTITULO(TituloEntradaType value) {
        this.titulo = value;
    }
}
