/*
 * Pages through credit and debt balance reports built from two SQL resource templates, each with a
 * %s slot filled by the filter text from FiltroConsultaSaldoDTO. Both public methods follow the
 * same order: reject a missing implantation exercise, bind the date parameters, count the filtered
 * rows, then append the sort and pagination and fetch one page. The count runs on the unsorted,
 * unpaginated SQL, so the total reflects all matching rows.
 */
package br.com.ralronex.tributos.repository.simam;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.dto.simam.ConsultaSaldoCreditoDTO;
import br.com.ralronex.tributos.dto.simam.ConsultaSaldoDividaDTO;
import br.com.ralronex.tributos.dto.simam.FiltroConsultaSaldoDTO;
import br.com.ralronex.tributos.util.SqlUtils;

import java.sql.Types;
import java.time.temporal.TemporalAdjusters;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor
@Repository
public class ConsultaSaldoSimAmRepository {

  private static final String CONSULTA_SALDO_CREDITO = "sql/simam/consultadesaldo/saldoNrCredito.sql";
  private static final String CONSULTA_SALDO_DIVIDA = "sql/simam/consultadesaldo/saldoNrDivida.sql";

  /**
   * Lombok's generated constructor injects this single final field.
   */
  private final NamedParameterJdbcTemplate jdbcTemplate;

  public Page<ConsultaSaldoCreditoDTO> consultaCredito(
          final FiltroConsultaSaldoDTO dto,
          final Integer exercicioImplantacao,
          final Pageable pageable) {
    // Fails fast with a message naming the general parameter that must be configured, before any
    // SQL is read or run.
    if (Objects.isNull(exercicioImplantacao)) {
      throw new EloValidationException(
              String.format("O valor do parametro %s precisa ser configurado.",
                      ParametroGeralEnum.SIMAM_EXERCICIO_IMPLANTACAO.getValue()));
    }

    MapSqlParameterSource parameters = new MapSqlParameterSource();
    // dataSaldo is the first day of the start date's year: a range starting in June uses January 1
    // of that same year as the balance date.
    parameters.addValue("dataSaldo", dto.getDataInicial().with(TemporalAdjusters.firstDayOfYear()), Types.DATE);
    parameters.addValue("dataInicial", dto.getDataInicial(), Types.DATE);
    parameters.addValue("dataFinal", dto.getDataFinal(), Types.DATE);
    // The year is bound as nranocredito here and as nranodivida in consultaDivida; it is the only
    // parameter name that differs between the two methods.
    parameters.addValue("nranocredito", dto.getDataInicial().getYear(), Types.NUMERIC);
    parameters.addValue("exercicioImplantacao", exercicioImplantacao, Types.NUMERIC);

    // String.format fills the template's %s slot, so any other percent sign in the resource text
    // would also be read as a format code.
    String sql = String.format(FileUtils
                    .readResourceAsString(CONSULTA_SALDO_CREDITO),
            dto.buildFiltro());

    final var numeroTotal = getTotal(sql, parameters);

    final var sqlComPaginacao = montaSqlComPaginacao(sql, pageable);

    final var pagedRows = jdbcTemplate.query(sqlComPaginacao, parameters,
            new RalronexBeanPropertyRowMapper(ConsultaSaldoCreditoDTO.class));

    // A null count is treated as zero.
    return new PageImpl<>(pagedRows, pageable, Optional.ofNullable(numeroTotal).orElse(0L));
  }

  public Page<ConsultaSaldoDividaDTO> consultaDivida(
          final FiltroConsultaSaldoDTO dto,
          final Integer exercicioImplantacao,
          final Pageable pageable) {
    if (Objects.isNull(exercicioImplantacao)) {
      throw new EloValidationException(
              String.format("O valor do parametro %s precisa ser configurado.",
                      ParametroGeralEnum.SIMAM_EXERCICIO_IMPLANTACAO.getValue()));
    }

    MapSqlParameterSource parameters = new MapSqlParameterSource();
    parameters.addValue("dataSaldo", dto.getDataInicial().with(TemporalAdjusters.firstDayOfYear()), Types.DATE);
    parameters.addValue("dataInicial", dto.getDataInicial(), Types.DATE);
    parameters.addValue("dataFinal", dto.getDataFinal(), Types.DATE);
    parameters.addValue("nranodivida", dto.getDataInicial().getYear(), Types.NUMERIC);
    parameters.addValue("exercicioImplantacao", exercicioImplantacao, Types.NUMERIC);

    String sql = String.format(FileUtils
                    .readResourceAsString(CONSULTA_SALDO_DIVIDA),
            dto.buildFiltro());

    final var numeroTotal = getTotal(sql, parameters);

    final var sqlComPaginacao = montaSqlComPaginacao(sql, pageable);

    final var pagedRows = jdbcTemplate.query(sqlComPaginacao, parameters,
            new RalronexBeanPropertyRowMapper(ConsultaSaldoDividaDTO.class));

    return new PageImpl<>(pagedRows, pageable, Optional.ofNullable(numeroTotal).orElse(0L));
  }

  private Long getTotal(String sql, MapSqlParameterSource parameters) {
    // Wrapping the query as a derived table lets the count reuse its bind parameters unchanged;
    // the count_query alias is there because some databases reject an unnamed subquery in FROM.
    String sqlContagem = String.format("select count(*) as total from (%s) count_query", sql);

    return jdbcTemplate.queryForObject(sqlContagem, parameters,
            (rs, rowNum) -> rs.getLong("total"));
  }

  private String montaSqlComPaginacao(String sql, Pageable pageable) {
    // The sort text goes after the filtered SQL and before paging is applied, so the offset
    // applies to rows that are already sorted.
    final var finalSort = SqlUtils.getFinalSort(pageable);
    return SqlUtils.withPagination(sql.concat(finalSort), pageable, jdbcTemplate.getJdbcTemplate().getDataSource());
  }
}
