package br.gov.obletor.sibar.manutencao_cobranca_bancaria.altera_qrcode;

import br.gov.obletor.sibar.HEADERBARRAMENTOTYPE;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request body of the bank's altera_qrcode operation, which changes the Pix QR code of a title.
 * HEADER is qualified with the sibar namespace; DADOS and everything below it are unqualified.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "servico_entrada_negocial_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/altera_qrcode", propOrder = {
    "header",
    "dados"
})
public class ServicoEntradaNegocialType {

    @XmlElement(name = "HEADER", namespace = "http://obletor.gov.br/sibar")
    protected HEADERBARRAMENTOTYPE header;
    @XmlElement(name = "DADOS")
    protected DadosEntradaNegocialType dados;

    public HEADERBARRAMENTOTYPE getHEADER() {
        return header;
    }

    public void setHEADER(HEADERBARRAMENTOTYPE value) {
        this.header = value;
    }

    public DadosEntradaNegocialType getDADOS() {
        return dados;
    }

    public void setDADOS(DadosEntradaNegocialType value) {
        this.dados = value;
    }
}
