// Stand-in for the JAXB binding of PAGADOR of a title in the bank's boleto maintenance SOAP service
// (SIBAR manutencao_cobranca_bancaria, boleto/externo): CPF and NOME for a person, CNPJ and
// RAZAO_SOCIAL for a company, and the address.
package br.com.ralronex.soap.webservice.caixa.manutencao;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pagador_Type", namespace = ObjectFactory.NAMESPACE, propOrder = {
    "cpf",
    "nome",
    "cnpj",
    "razaosocial",
    "endereco"
})
public class PagadorType {

    @XmlElement(name = "CPF")
    protected Long cpf;
    @XmlElement(name = "NOME")
    protected String nome;
    @XmlElement(name = "CNPJ")
    protected Long cnpj;
    @XmlElement(name = "RAZAO_SOCIAL")
    protected String razaosocial;
    @XmlElement(name = "ENDERECO")
    protected EnderecoType endereco;

    public Long getCPF() {
        return cpf;
    }

    public void setCPF(Long value) {
        this.cpf = value;
    }

    public String getNOME() {
        return nome;
    }

    public void setNOME(String value) {
        this.nome = value;
    }

    public Long getCNPJ() {
        return cnpj;
    }

    public void setCNPJ(Long value) {
        this.cnpj = value;
    }

    public String getRAZAOSOCIAL() {
        return razaosocial;
    }

    public void setRAZAOSOCIAL(String value) {
        this.razaosocial = value;
    }

    public EnderecoType getENDERECO() {
        return endereco;
    }

    public void setENDERECO(EnderecoType value) {
        this.endereco = value;
    }
}
