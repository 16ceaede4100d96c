/*
 * Identifies who owes the altera_qrcode charge: document number, name and an optional nested
 * address.
 */
package br.gov.obletor.sibar.manutencao_cobranca_bancaria.altera_qrcode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * CPF for a person or CNPJ for a company.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "devedor_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/altera_qrcode", propOrder = {
    "cpf",
    "cnpj",
    "nome",
    "endereco"
})
public class DevedorType {

    // Held as a number, so leading zeros vanish: a CPF typed 01234567890 is stored as 1234567890
    // and written with ten digits.
    @XmlElement(name = "CPF")
    protected Long cpf;
    // Null fields are left out of the XML, so filling only CPF or only CNPJ sends just that one.
    @XmlElement(name = "CNPJ")
    protected Long cnpj;
    @XmlElement(name = "NOME")
    protected String nome;
    // The address type comes from the same altera_qrcode package, and a null value omits ENDERECO.
    @XmlElement(name = "ENDERECO")
    protected EnderecoType endereco;

    public Long getCPF() {
        return cpf;
    }

    public void setCPF(Long value) {
        this.cpf = value;
    }

    public Long getCNPJ() {
        return cnpj;
    }

    public void setCNPJ(Long value) {
        this.cnpj = value;
    }

    public String getNOME() {
        return nome;
    }

    public void setNOME(String value) {
        this.nome = value;
    }

    public EnderecoType getENDERECO() {
        return endereco;
    }

    public void setENDERECO(EnderecoType value) {
        this.endereco = value;
    }
}
