// Stand-in for the JAXB binding of the request body of the bank's boleto maintenance SOAP service
// (SIBAR manutencao_cobranca_bancaria, boleto/externo): the bus HEADER and the business DADOS.
package br.com.ralronex.soap.webservice.caixa.manutencao;

import br.gov.obletor.sibar.HEADERBARRAMENTOTYPE;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * HEADER is qualified with the sibar namespace; DADOS and everything below it are unqualified.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "servico_entrada_negocial_Type", namespace = ObjectFactory.NAMESPACE, propOrder = {
    "header",
    "dados"
})
public class ServicoEntradaNegocialType {

    @XmlElement(name = "HEADER", namespace = "http://obletor.gov.br/sibar", required = true)
    protected HEADERBARRAMENTOTYPE header;
    @XmlElement(name = "DADOS", required = true)
    protected DadosEntradaType dados;

    public HEADERBARRAMENTOTYPE getHEADER() {
        return header;
    }

    public void setHEADER(HEADERBARRAMENTOTYPE value) {
        this.header = value;
    }

    public DadosEntradaType getDADOS() {
        return dados;
    }

    public void setDADOS(DadosEntradaType value) {
        this.dados = value;
    }
}
