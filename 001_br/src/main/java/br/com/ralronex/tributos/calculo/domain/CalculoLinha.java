package br.com.ralronex.tributos.calculo.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.calculo.dto.VariavelDTO;
import br.com.ralronex.tributos.domain.camposdinamicos.Campo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The value a script line (identificador) gave when a tax was calculated for a cadastro, with the
 * values it read (trace). idSegmento is set for lines calculated for a building segment; a line of a
 * dynamic field (campoDinamico) is written back to that field's answer.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "calculolinha")
public class CalculoLinha implements EloEntity<Long> {

  @Id
  @EloSequence(sequenceName = "seq_calculolinha")
  private Long id;

  @JsonIgnore
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "calculoresultado")
  private CalculoResultado calculoResultado;

  private Long idSegmento;

  private String identificador;

  private BigDecimal valor = BigDecimal.ZERO;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "idcampodinamico")
  private Campo campoDinamico;

  /**
   * The values read by the line, one "variavel = valor" per value, separated by "; ".
   */
  @Column(columnDefinition = "text")
  private String trace;

  /**
   * A missing value counts as zero.
   */
  public static CalculoLinha from(Long idSegmento, CalculoResultado calculoResultado, String identificador,
                                  Double valor, Campo campoDinamico, List<VariavelDTO> traces) {
    CalculoLinha linha = new CalculoLinha();
    linha.setIdSegmento(idSegmento);
    linha.setCalculoResultado(calculoResultado);
    linha.setIdentificador(identificador);
    linha.setValor(Objects.isNull(valor) ? BigDecimal.ZERO : BigDecimal.valueOf(valor));
    linha.setCampoDinamico(campoDinamico);
    linha.setTrace(traces.stream()
        .map(variavel -> String.format("%s = %s", variavel.getVariavel(), variavel.getValor()))
        .collect(Collectors.joining("; ")));
    return linha;
  }
}
