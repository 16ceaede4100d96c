// Stand-in for the JAXB binding of DADOS in a reply of the bank's boleto maintenance SOAP service
// (SIBAR manutencao_cobranca_bancaria, boleto/externo): an EXCECAO text, or the business-control
// blocks with the INCLUI_BOLETO result.
package br.com.ralronex.soap.webservice.caixa.manutencao;

import br.gov.obletor.sibar.CONTROLENEGOCIALTYPE;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dados_saida_Type", namespace = ObjectFactory.NAMESPACE, propOrder = {
    "excecao",
    "controlenegocial",
    "incluiboleto"
})
public class DadosSaidaType {

    @XmlElement(name = "EXCECAO")
    protected String excecao;
    @XmlElement(name = "CONTROLE_NEGOCIAL")
    protected List<CONTROLENEGOCIALTYPE> controlenegocial;
    @XmlElement(name = "INCLUI_BOLETO")
    protected IncluiBoletoSaidaType incluiboleto;

    public String getEXCECAO() {
        return excecao;
    }

    public void setEXCECAO(String value) {
        this.excecao = value;
    }

    /**
     * The live list: add to it to fill the reply. Never null.
     */
    public List<CONTROLENEGOCIALTYPE> getCONTROLENEGOCIAL() {
        if (controlenegocial == null) {
            controlenegocial = new ArrayList<CONTROLENEGOCIALTYPE>();
        }
        return this.controlenegocial;
    }

    public IncluiBoletoSaidaType getINCLUIBOLETO() {
        return incluiboleto;
    }

    public void setINCLUIBOLETO(IncluiBoletoSaidaType value) {
        this.incluiboleto = value;
    }
}
