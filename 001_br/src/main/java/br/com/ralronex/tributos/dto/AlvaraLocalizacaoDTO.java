/*
 * Carries the input for a location permit. Bean validation requires the person, the general
 * registry id and the permit type, while the process data and the document type may be left null.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoAlvaraLocalizacao;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class AlvaraLocalizacaoDTO {

  @NotNull
  @Caption(value = "Pessoa")
  private Pessoa pessoa;

  private Long idProcesso;

  private Long exercicioProcesso;

  @NotNull
  @Caption(value = "Cadastro geral")
  private Long idCadastro;

  @NotNull
  @Caption(value = "Tipo do alvará")
  private TipoAlvaraLocalizacao tipoAlvara;

  private Long idTipoDocumento;

}
