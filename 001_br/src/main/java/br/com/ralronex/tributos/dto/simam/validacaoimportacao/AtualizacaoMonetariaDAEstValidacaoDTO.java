/*
 * Mutable data holder whose getters, setters, equality and toString come from Lombok, plus two
 * checks on nrEstorno against nrEstornoAnterior.
 */
package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import static java.util.Objects.isNull;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class AtualizacaoMonetariaDAEstValidacaoDTO {
  private Long idTceAtualizaMoneCredDAEst;
  private Long nrAtualizacao;
  private Long nrAnoAtualizacao;
  private Long nrEstorno;
  private Long nrAnoEstorno;
  private Long idTipoCredito;
  private LocalDate dtEstorno;
  private Long cdControleLeiAto;
  private BigDecimal vlEstorno;
  private String dsMotivo;
  private Long escopoLei;
  private Long nrRegistrosEstorno;
  private Long nrRegistrosDA;
  private Long nrEstornoAnterior;
  private Long nrRegistrosEstornoAgrupado;
  private LocalDate dtAtualizacao;

  /**
   * Call this first: the sequence check below unboxes both values and throws NullPointerException
   * if either is null.
   */
  public Boolean isNrEstornoOuNrEstornoAnteriorNull() {
    return isNull(getNrEstorno()) || isNull(getNrEstornoAnterior());
  }

  /**
   * True unless nrEstorno is exactly one more than nrEstornoAnterior: 5 after 4 gives false, 6
   * after 4 gives true.
   */
  public Boolean isNrEstornoQuebrandoSequencia() {
    return getNrEstorno() - getNrEstornoAnterior() != 1;
  }
}
