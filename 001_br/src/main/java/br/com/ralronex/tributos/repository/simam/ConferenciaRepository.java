/*
 * Builds a per-file reconciliation summary for one entity and date range by chaining fourteen
 * native SQL resources with UNION ALL and reading the combined rows into ConferenciaArquivoDTO
 * through NamedParameterJdbcTemplate. It also clears monthly movement data, but only after
 * ExercicioMesService has checked the month, handing the deletion to
 * MovimentacaoMensalCustomRepository.
 */
package br.com.ralronex.tributos.repository.simam;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.simam.ConferenciaArquivoDTO;
import br.com.ralronex.tributos.service.ExercicioMesService;

import java.sql.Date;
import java.sql.Types;
import java.time.LocalDate;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ConferenciaRepository {

  private final NamedParameterJdbcTemplate jdbcTemplate;
  private final MovimentacaoMensalCustomRepository movimentacaoMensalCustomRepository;
  private final ExercicioMesService exercicioMesService;

  public ConferenciaRepository(
      NamedParameterJdbcTemplate jdbcTemplate,
      MovimentacaoMensalCustomRepository movimentacaoMensalCustomRepository,
      ExercicioMesService exercicioMesService) {
    this.jdbcTemplate = jdbcTemplate;
    this.movimentacaoMensalCustomRepository = movimentacaoMensalCustomRepository;
    this.exercicioMesService = exercicioMesService;
  }

  public List<ConferenciaArquivoDTO> getConferenciaByData(
      final Long entidade, LocalDate dataInicial, LocalDate dataFinal) {

    // UNION ALL requires every resource to return the same number of columns in compatible types,
    // in the order the outer select reads them; duplicate rows are kept, so each file contributes
    // all of its rows.
    String sqlInterna =
        String.join(
            " union all ",
            // 1
            FileUtils.readResourceAsString("sql/simam/conferencia/LancamentoCredito.sql"),
            // 2
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/EstornoLancamentoCredito.sql"),
            // 3
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/AtualizacaoMonetariaNoExercicio.sql"),
            // 4
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/EstornoAtualizacaoMonetariaNoExercicio.sql"),
            // 5
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/DeducaoLancamentoCredito.sql"),
            //  6
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/EstornoDeducaoLancamentoCredito.sql"),
            //  7
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/InscricaoCreditoDividaAtiva.sql"),
            //  8
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/EstornoInscricaoCreditoDividaAtiva.sql"),
            //  9
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/AtualizacaoMonetariaDividaAtiva.sql"),
            //  10
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/EstornoAtualizacaoMonetariaDividaAtiva.sql"),
            //  11
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/DeducaoInscricaoDividaAtiva.sql"),
            //  12
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/EstornoDeducaoInscricaoDividaAtiva.sql"),
            //  13
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/ArrecadacaoPorTipoCredito.sql"),
            //  14
            FileUtils.readResourceAsString(
                "sql/simam/conferencia/EstornoArrecadacaoPorTipoCredito.sql")
        );

    // The outer select renames the columns to the DTO's property names and replaces null amounts
    // with 0, so a row with no value reports zero instead of null.
    String sql = String.format(
        "select filtro.codigoArquivo as codigo, "
            + "      filtro.arquivo as nome, "
            + "       coalesce(filtro.valorArquivo, 0) "
            + "       as valorArquivo, "
            + "       coalesce(filtro.valorIntegrado, 0) "
            + "       as valorIntegrado, "
            + "       coalesce(filtro.valorRetencao,0) "
            + "       as valorRetencao, "
            + "        filtro.tipoArquivo as tipo, "
            + "       filtro.temerroimportacao "
            + "from (%s) as filtro ", sqlInterna);

    // One parameter set serves all fourteen subqueries; a name that a given resource does not use
    // is ignored by the named-parameter template.
    MapSqlParameterSource parameters = new MapSqlParameterSource();
    parameters.addValue("entidade", entidade);
    // Dates are sent as java.sql.Date with an explicit DATE type; a null LocalDate makes
    // Date.valueOf throw before any query runs.
    parameters.addValue("dataInicial", Date.valueOf(dataInicial), Types.DATE);
    parameters.addValue("dataFinal", Date.valueOf(dataFinal), Types.DATE);
    // Month and year come only from dataInicial: a range starting in March yields mes 3 even when
    // dataFinal falls in a later month.
    parameters.addValue("mes", dataInicial.getMonthValue(), Types.INTEGER);
    parameters.addValue("ano", dataInicial.getYear(), Types.INTEGER);

    return jdbcTemplate
        .query(sql, parameters, new RalronexBeanPropertyRowMapper(ConferenciaArquivoDTO.class));
  }

   public void limpaMesByIntervaloDeDatas(final Long entidade, LocalDate dataInicial, LocalDate dataFinal) {
       // The month check runs first and uses only dataInicial's month and year, so an exception
       // from it stops the call before any movement is cleared.
       exercicioMesService.validaMesAberto((long) dataInicial.getMonthValue(), (long) dataInicial.getYear());
       movimentacaoMensalCustomRepository.clearMovimentacao(entidade, dataInicial, dataFinal);
  }
}
