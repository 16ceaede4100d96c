/*
 * Reply envelope of the write-off, read by JAXB with field access. It holds the bus HEADER in the
 * sibar namespace, then the return code, its origin and its message, and finally the business
 * DADOS, in the order given by propOrder.
 */
package br.com.ralronex.soap.webservice.caixa;

import br.gov.obletor.sibar.HEADERBARRAMENTOTYPE;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Reply body of the bank's baixa_qrcode operation. COD_RETORNO is the bus return code; the
 * business outcome is in DADOS.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "servico_saida_negocial_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/baixa_qrcode", propOrder = {
  "header",
  "codretorno",
  "origemretorno",
  "msgretorno",
  "dados"
})
public class ServicoSaidaNegocialType {

  // Only the header is qualified, with the sibar namespace; the other four elements are bound
  // without a namespace.
  @XmlElement(name = "HEADER", namespace = "http://obletor.gov.br/sibar")
  protected HEADERBARRAMENTOTYPE header;
  // Held as a String, so the code is compared as text, exactly as the reply spells it.
  @XmlElement(name = "COD_RETORNO")
  protected String codretorno;
  @XmlElement(name = "ORIGEM_RETORNO")
  protected String origemretorno;
  @XmlElement(name = "MSG_RETORNO")
  protected String msgretorno;
  // Null when the reply has no DADOS element, so check it before reading EXCECAO or the control
  // blocks.
  @XmlElement(name = "DADOS")
  protected DadosSaidaNegocialType dados;

  public HEADERBARRAMENTOTYPE getHEADER() {
    return header;
  }

  public void setHEADER(HEADERBARRAMENTOTYPE value) {
    this.header = value;
  }

  public String getCODRETORNO() {
    return codretorno;
  }

  public void setCODRETORNO(String value) {
    this.codretorno = value;
  }

  public String getORIGEMRETORNO() {
    return origemretorno;
  }

  public void setORIGEMRETORNO(String value) {
    this.origemretorno = value;
  }

  public String getMSGRETORNO() {
    return msgretorno;
  }

  public void setMSGRETORNO(String value) {
    this.msgretorno = value;
  }

  public DadosSaidaNegocialType getDADOS() {
    return dados;
  }

  public void setDADOS(DadosSaidaNegocialType value) {
    this.dados = value;
  }
}
