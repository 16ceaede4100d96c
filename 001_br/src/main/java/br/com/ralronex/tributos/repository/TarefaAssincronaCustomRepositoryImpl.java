/*
 * Serves paged searches over asynchronous tasks and the execution history of one task, using SQL
 * resources and NamedParameterJdbcTemplate. A search reads id, tipo and situacao filters from an
 * RSQL string and turns each into a WHERE clause with its own numbered named parameter, appended
 * to the loaded SQL. RSQL operators are then translated to SQL, a wrapping count query gives the
 * total, and the ordered query is paginated. After the page is fetched, each task gets a further
 * query that joins its parameter values into one string.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.rsql.extractor.AttributeGetterResult;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.domain.tarefaassincrona.SituacaoTarefaAssincrona;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoParametro;
import br.com.ralronex.tributos.domain.tarefaassincrona.TipoTarefaAssincrona;
import br.com.ralronex.tributos.dto.tarefaassincrona.TarefaAssincronaDTO;
import br.com.ralronex.tributos.dto.tarefaassincrona.TarefaAssincronaExecucaoDTO;
import br.com.ralronex.tributos.util.DateUtils;
import br.com.ralronex.tributos.util.RsqlOperatorUtils;
import br.com.ralronex.tributos.util.SqlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class TarefaAssincronaCustomRepositoryImpl implements TarefaAssincronaCustomRepository {

  /**
   * Columns are read by position in getTarefaParametros, 1 as tipo and 2 as valor, so this select
   * order has to stay.
   */
  private static final String FIND_PARAMETROS_BY_TAREFA = "SELECT tipo, valor FROM tarefaassincronaparametro " +
      " WHERE tarefaassincrona = :tarefa";

  private static final String FIND_EXECUCOES_BY_TAREFA = "br/com/ralronex/tributos/repository" +
      "/find-tarefa-assincrona-execucoes-by-tarefa.sql";

  private static final String SEARCH_TAREFA_ASSINCRONA_EXECUCAO_MAIS_RECENTE =
      "br/com/ralronex/tributos/repository/search-tarefa-assincrona-execucao-mais-recente.sql";

  private final NamedParameterJdbcTemplate jdbcTemplate;

  public TarefaAssincronaCustomRepositoryImpl(NamedParameterJdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

  @Override
  public Page<TarefaAssincronaDTO> searchTarefas(String search, Pageable pageable) {
    // " where ..." is appended to the end of this text, so it must end where a WHERE clause can
    // follow.
    String sql = FileUtils.readResourceAsString(SEARCH_TAREFA_ASSINCRONA_EXECUCAO_MAIS_RECENTE);

    // Obter os filtros de id, tipo e situação
    List<AttributeGetterResult> filterId = RsqlUtils.getFieldValues(search, "id");
    List<AttributeGetterResult> filterTipo = RsqlUtils.getFieldValues(search, "tipo");
    List<AttributeGetterResult> filterSituacao = RsqlUtils.getFieldValues(search, "situacao");

    MapSqlParameterSource parameters = new MapSqlParameterSource();
    List<String> whereClauses = new ArrayList<>();

    // Adicionar cláusula para filtrar por IDs de tarefas
    for (int i = 0; i < filterId.size(); i++) {
      // The index suffix keeps names unique when a field repeats, e.g. two id filters bind id0 and
      // id1.
      String parameter = String.format("id%s", i);
      // Non-numeric values throw NumberFormatException; the operator is copied into the clause as
      // given and only translated at the RsqlOperatorUtils step.
      Long id = Long.valueOf(filterId.get(i).getValue());

      whereClauses.add(
          String.format(" tarefa.id %s :%s ", filterId.get(i).getOperator(), parameter));

      parameters.addValue(parameter, id);
    }

    // Adicionar cláusula para filtrar por Situação
    for (int i = 0; i < filterSituacao.size(); i++) {
      String parameter = String.format("situacao%s", i);
      // valueOf rejects unknown names with IllegalArgumentException, so only real enum names reach
      // the bound value.
      SituacaoTarefaAssincrona situacao = SituacaoTarefaAssincrona.valueOf(filterSituacao.get(i).getValue());

      whereClauses.add(
          String.format(" execucao.situacao %s :%s ", filterSituacao.get(i).getOperator(), parameter));

      parameters.addValue(parameter, situacao.name());
    }

    //Adicionar cláusula para filtrar por tipo
    for (int i = 0; i < filterTipo.size(); i++) {
      String parameter = String.format("tipo%s", i);
      TipoTarefaAssincrona tipo = TipoTarefaAssincrona.valueOf(filterTipo.get(i).getValue());

      whereClauses.add(
          String.format(" tarefa.tipo %s :%s ", filterTipo.get(i).getOperator(), parameter));

      parameters.addValue(parameter, tipo.name());
    }

    // Construir a consulta SQL final com o WHERE dos filtros
    String sqlWithParameters = whereClauses.isEmpty()
        ? sql
        : String.format("%s where %s", sql, String.join(" and ", whereClauses));

    // Translation runs over the whole text, the loaded SQL included, not only the clauses built
    // above.
    String sqlWithOperators = RsqlOperatorUtils.replaceOperatorsRsqlToSql(sqlWithParameters);

    // Obter o total de resultados com base nos filtros aplicados
    String sqlCounter = String.format("select count(*) as total from (%s) count_query", sqlWithOperators);
    // The count wraps the filtered query before ordering and pagination, with the same parameters,
    // so the total covers all matches, not just the page.
    Long totalResults = jdbcTemplate.queryForObject(
        sqlCounter,
        parameters,
        (rs, rowNum) -> rs.getLong("total")
    );

    // Aplicar paginação e ordenação na consulta original
    String sqlOrderBy = String.format("%s order by tarefa.id desc", sqlWithOperators);
    // Ordering by tarefa.id desc is added before pagination, so pages are cut from a fixed order.
    String sqlWithPagination = SqlUtils.withPagination(sqlOrderBy, pageable, jdbcTemplate.getJdbcTemplate().getDataSource());

    // Executar a consulta final para obter os dados paginados
    List<TarefaAssincronaDTO> tarefas = jdbcTemplate.query(
        sqlWithPagination,
        parameters,
        new RalronexBeanPropertyRowMapper<>(TarefaAssincronaDTO.class)
    );

    // Runs one parameter query per task on the page, so a page of 20 costs 20 extra queries.
    tarefas.forEach(tarefa ->  {
      String parametros = getTarefaParametros(tarefa.getId());
      tarefa.setParametros(parametros);
    });

    // Retornar resultado como Page<TarefaAssincronaDTO>
    return new PageImpl<>(tarefas, pageable, totalResults);
  }

  @Override
  public List<TarefaAssincronaExecucaoDTO> findHistoricoExecucoesByTarefa(Long tarefa) {
    // Looks up executions of a single task, bound as the only parameter.
    var sql = FileUtils.readResourceAsString(FIND_EXECUCOES_BY_TAREFA);

    MapSqlParameterSource params = new MapSqlParameterSource();
    params.addValue("tarefa", tarefa);

    return jdbcTemplate.query(
        sql,
        params,
        new RalronexBeanPropertyRowMapper<>(TarefaAssincronaExecucaoDTO.class)
    );
  }

  /**
   * Collects values in the order rows arrive, joined by ", "; a task with no parameters yields an
   * empty string.
   */
  private String getTarefaParametros(Long tarefa) {
    List<String> parametros = new ArrayList<>();

    Map<String, Object> sqlParameters = new HashMap<>();
    sqlParameters.put("tarefa", tarefa);

    RowCallbackHandler handler = row -> {
      int ordemColunaTipoParametro = 1;
      int ordemColunaValor = 2;

      TipoParametro tipoParametro = TipoParametro.fromValue(row.getString(ordemColunaTipoParametro));

      // DATA values are parsed and rewritten in Brazilian format; the return stops the raw value
      // being added as well.
      if (TipoParametro.DATA.equals(tipoParametro)) {
        String data = DateUtils.localDateToStringFormatoBrasileiro(
            DateUtils.stringToLocalDate(row.getString(ordemColunaValor)));
        parametros.add(data);
        return;
      }

      parametros.add(row.getString(ordemColunaValor));
    };

    jdbcTemplate.query(FIND_PARAMETROS_BY_TAREFA, sqlParameters, handler);

    return String.join(", ", parametros);
  }
}
