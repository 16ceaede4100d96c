/*
 * Holds the fields of a property registration record for the tribcadastroimobiliario table named
 * in the class-level annotation. Each field carries an @AutoCompleteDetail label in Portuguese.
 * Lombok generates the accessors, equals, hashCode, toString and the no-argument constructor.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AutoCompleteDetail(table = "tribcadastroimobiliario")
public class CampoCadastroImobiliarioDTO {

  @AutoCompleteDetail(label = "Tipo do Imóvel")
  private String tipoImovel;
  @AutoCompleteDetail(label = "Código da inscrição cadastral")
  private String inscricaoCadastral;
  /**
   * Underscored names are kept as written, so Lombok's accessors follow them literally, for
   * example getQuadricula_descri().
   */
  @AutoCompleteDetail(label = "Número da quadrícula de localizaçāo")
  private String quadricula_descri;
  @AutoCompleteDetail(label = "Número do distrito de localização")
  private String distrito_inscricaocadastral;
  @AutoCompleteDetail(label = "Número do setor de localização")
  private String setor_inscricaocadastral;
  @AutoCompleteDetail(label = "Número da quadra de localizaçāo")
  private String quadra_inscricaocadastral;
  @AutoCompleteDetail(label = "Número do lote de localização")
  private String lote_inscricaocadastral;
  @AutoCompleteDetail(label = "Número da unidade de localização")
  private String unidade_inscricaocadastral;

  /**
   * These three codes are public and boxed Long, so callers can also read them directly, and they
   * stay null until assigned.
   */
  @AutoCompleteDetail(label = "Código do loteamento")
  public Long loteamento;
  @AutoCompleteDetail(label = "Código do condomínio")
  public Long condominio;
  @AutoCompleteDetail(label = "Código da imobiliária vinculada ao imóvel")
  public Long imobiliaria;


}
