/*
 * Request data of the QR-code write-off: a JAXB bean bound by field access. Its two fields map to
 * the unqualified elements CODIGO_BENEFICIARIO and NOSSO_NUMERO, written in that order.
 */
package br.com.ralronex.soap.webservice.caixa;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The title whose QR code is written off.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dados_entrada_negocial_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/baixa_qrcode", propOrder = {
  "codigobeneficiario",
  "nossonumero"
})
public class DadosEntradaNegocialType {

  // Boxed types let a field stay null, and JAXB then leaves the element out instead of writing a
  // zero.
  @XmlElement(name = "CODIGO_BENEFICIARIO")
  protected Integer codigobeneficiario;
  @XmlElement(name = "NOSSO_NUMERO")
  protected Long nossonumero;

  public Integer getCODIGOBENEFICIARIO() {
    return codigobeneficiario;
  }

  public void setCODIGOBENEFICIARIO(Integer value) {
    this.codigobeneficiario = value;
  }

  public Long getNOSSONUMERO() {
    return nossonumero;
  }

  public void setNOSSONUMERO(Long value) {
    this.nossonumero = value;
  }
}
