/*
 * Business part of the write-off reply: JAXB fills EXCECAO and then the CONTROLE_NEGOCIAL blocks
 * from the unqualified elements of DADOS.
 */
package br.com.ralronex.soap.webservice.caixa;

import br.gov.obletor.sibar.CONTROLENEGOCIALTYPE;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Either EXCECAO, or the business-control blocks of the write-off.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dados_saida_negocial_Type", namespace = "http://obletor.gov.br/sibar/manutencao_cobranca_bancaria/baixa_qrcode", propOrder = {
  "excecao",
  "controlenegocial"
})
public class DadosSaidaNegocialType {

  @XmlElement(name = "EXCECAO")
  protected String excecao;
  // Repeated element: each CONTROLE_NEGOCIAL occurrence becomes one list entry. There is no
  // setter, so callers add to the list the getter returns.
  @XmlElement(name = "CONTROLE_NEGOCIAL")
  protected List<CONTROLENEGOCIALTYPE> controlenegocial;

  public String getEXCECAO() {
    return excecao;
  }

  public void setEXCECAO(String value) {
    this.excecao = value;
  }

  public List<CONTROLENEGOCIALTYPE> getCONTROLENEGOCIAL() {
    // Created on first access, so the getter never returns null; a reply without blocks gives an
    // empty list.
    if (controlenegocial == null) {
      controlenegocial = new ArrayList<CONTROLENEGOCIALTYPE>();
    }
    return this.controlenegocial;
  }
}
