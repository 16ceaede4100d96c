/*
 * Builds optional SQL filter fragments and the named parameters they need for querying installment
 * agreements. The date-range builder emits clauses that refer to :DataInclusaoInicial and
 * :DataInclusaoFinal, which getParameterSource binds under the same null checks, so both should be
 * called on the same field values. The other two builders return a classpath SQL resource's text
 * only when their flag is TRUE.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import br.com.ralronex.core.utils.FileUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

@NoArgsConstructor
@Data
@EqualsAndHashCode
@ToString
public class FiltroEstornoParcelamentoEmLoteDTO {

  /**
   * Each clause opens with " and (" so it can follow an existing WHERE condition.
   */
  private static final String START_AND_FILTER = " and (";

  private static final String FILTRO_NOVENTA_DIAS =
      "br/com/ralronex/tributos/repository/filtro-debito-desfazer-parcelamento.sql";

  private static final String PARCELA_A_VENCER =
      "br/com/ralronex/tributos/repository/filtro-boleto-a-vencer.sql";

  private LocalDate dataDoInicioDoParcelamento;
  private LocalDate dataDoFimDoParcelamento;
  private LocalDate vencimentoParcela;
  private Boolean parcelaVencidaNoventaDias;
  private Boolean boletosVencidos;

  /**
   * With only the start date set this returns " and (TRIBPARCELAMENTO.DATAPARCELAMENTO >=
   * :DataInclusaoInicial)"; with both set it is a range inclusive at both ends; with neither it
   * returns an empty string.
   */
  public String buildFiltroEstornoParcelamentoEmLoteDTO() {

    StringBuilder dtoParams = new StringBuilder();

    if (null != dataDoInicioDoParcelamento) {
      dtoParams
          .append(START_AND_FILTER)
          .append("TRIBPARCELAMENTO.DATAPARCELAMENTO >= :DataInclusaoInicial")
          .append(")");
    }

    if (null != dataDoFimDoParcelamento) {
      dtoParams
          .append(START_AND_FILTER)
          .append("TRIBPARCELAMENTO.DATAPARCELAMENTO <= :DataInclusaoFinal")
          .append(")");
    }

    return dtoParams.toString();
  }

  public String buildParcelaVencidaNoventaDias() {

    StringBuilder dtoParams = new StringBuilder();

    // The resource is read on every call, before the flag is checked.
    String sql = FileUtils.readResourceAsString(FILTRO_NOVENTA_DIAS);

    // the SQL fragment from the resource is only used when the flag is set
    if (parcelaVencidaNoventaDias == Boolean.TRUE) {
      dtoParams.append(sql);
    } else {
      dtoParams.append("");
    }

    return dtoParams.toString();
  }

  public String buildParcelaAvencer() {

    StringBuilder dtoParams = new StringBuilder();

    String sql = FileUtils.readResourceAsString(PARCELA_A_VENCER);

    // A null flag yields an empty string, since null never equals Boolean.TRUE.
    if (boletosVencidos == Boolean.TRUE) {
      dtoParams.append(sql);
    } else {
      dtoParams.append("");
    }

    return dtoParams.toString();
  }

  /**
   * entidade and exercicio are always added, even when null; each date goes in as java.sql.Date
   * only when its field is set.
   */
  public MapSqlParameterSource getParameterSource(Long entidade, Long exercicio) {
    MapSqlParameterSource params = new MapSqlParameterSource();

    params.addValue("entidade", entidade);
    params.addValue("exercicio", exercicio);

    if (Objects.nonNull(this.getDataDoInicioDoParcelamento())) {
      params.addValue("DataInclusaoInicial", Date.valueOf(this.getDataDoInicioDoParcelamento()));
    }

    if (Objects.nonNull(this.getDataDoFimDoParcelamento())) {
      params.addValue("DataInclusaoFinal", Date.valueOf(this.getDataDoFimDoParcelamento()));
    }

    if (Objects.nonNull(this.getVencimentoParcela())) {
      params.addValue("DataVencimento", Date.valueOf(this.getVencimentoParcela()));
    }

    return params;
  }
}
