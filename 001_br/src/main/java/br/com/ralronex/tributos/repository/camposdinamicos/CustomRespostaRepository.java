/*
 * Reads dynamic-field answers that are kept in six answer tables. It stacks them with UNION ALL
 * into one derived table named resposta, then joins each row to its campo, that field's grupocampo
 * and, when present, its alternativa. All three queries reuse SQL_DEFAULT and map rows with
 * RespostaGeomaisDTORowMapper. The paged listing runs SQL_CONTAGEM for the total and then the
 * sorted, paginated select; the other two append a WHERE clause for one answer id or one field.
 */
package br.com.ralronex.tributos.repository.camposdinamicos;

import br.com.ralronex.tributos.domain.camposdinamicos.FuncionalidadeCampo;
import br.com.ralronex.tributos.dto.camposdinamicos.RespostaGeomaisDTO;
import br.com.ralronex.tributos.dto.camposdinamicos.RespostaGeomaisDTORowMapper;
import br.com.ralronex.tributos.util.SqlUtils;

import java.sql.Types;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class CustomRespostaRepository {

  private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

  /**
   * Each constant starts another UNION ALL branch, and its trailing space keeps the appended from
   * clause a separate token.
   */
  private static final String UNION_ALL_COUNT = "union all select count(*) as total ";
  private static final String UNION_ALL = "union all select r.* ";

  /**
   * Sums one count per table, so 4 rows in respostaavulso, 2 in respostaterreno and none elsewhere
   * give a total of 6.
   */
  private static final String SQL_CONTAGEM =
      "select  sum(total)  as total from (select count(*) as total  from respostaavulso r " +
          UNION_ALL_COUNT + "from respostamobiliario r  " +
          UNION_ALL_COUNT + "from respostalogradouro r  " +
          UNION_ALL_COUNT + "from respostarural r  " +
          UNION_ALL_COUNT + "from respostasegmento r " +
          UNION_ALL_COUNT + "from respostaterreno r ) resposta";

  /**
   * Selecting r.* from every table works only while the six tables share column count and
   * compatible types. Joined columns are aliased so they do not clash with resposta.*. Answers
   * without an alternativa keep null alternativa columns, and the trailing space lets callers
   * append WHERE or ORDER BY text.
   */
  private static final String SQL_DEFAULT = "select resposta.*,  " +
      "campo.id as campoid, campo.descricao as campodescricao, campo.tipo as campotipo, campo.codigo as campocodigo, " +
      "alternativa.id as alternativaid, alternativa.codigo as alternativacodigo, alternativa.descricao as alternativadesc, " +
      "grupo.id as grupoid, grupo.descricao as grupodesc " +
      "from (select r.* from respostaavulso r " +
      UNION_ALL + "from respostamobiliario r " +
      UNION_ALL + "from respostalogradouro r " +
      UNION_ALL + "from respostarural r " +
      UNION_ALL + "from respostasegmento r " +
      UNION_ALL + "from respostaterreno r ) resposta " +
      "join campo campo on campo.id = resposta.idcampo " +
      "join grupocampo grupo on grupo.id = campo.idgrupo " +
      "left join alternativa alternativa on alternativa.id = resposta.idalternativa ";

  public Page<RespostaGeomaisDTO> findAllRespostas(Pageable pageable) {

    String finalSort = SqlUtils.getFinalSort(pageable);

    // The count ignores the pageable and runs with no parameters; a null result becomes zero when
    // the page is built.
    Long numeroTotal = this.namedParameterJdbcTemplate.queryForObject(SQL_CONTAGEM, new MapSqlParameterSource(),
        (rs, rowNum) -> rs.getLong("total"));

    // The sort text is appended before SqlUtils builds the query for the requested page, which
    // also receives the template's DataSource.
    String sqlComPaginacao = SqlUtils.withPagination(SQL_DEFAULT.concat(finalSort), pageable, this.namedParameterJdbcTemplate.getJdbcTemplate().getDataSource());

    List<RespostaGeomaisDTO> pagedRows =
        this.namedParameterJdbcTemplate.query(sqlComPaginacao, new RespostaGeomaisDTORowMapper());

    return new PageImpl<>(pagedRows, pageable, Optional.ofNullable(numeroTotal).orElse(0L));
  }

  public Optional<RespostaGeomaisDTO> findRespostaByIdAndFuncionalidade(Long id, FuncionalidadeCampo funcionalidadeCampo) {

    MapSqlParameterSource parameters = new MapSqlParameterSource();
    parameters.addValue("idResposta", id, Types.NUMERIC);
    // funcionalidadeCampo must be non-null, since its value is read here to bind the parameter.
    parameters.addValue("funcionalidadeCampo", funcionalidadeCampo.getValue(), Types.VARCHAR);

    String sql = SQL_DEFAULT.concat("where resposta.id = :idResposta ")
        .concat("and grupo.funcionalidade = :funcionalidadeCampo ");

    // queryForObject throws EmptyResultDataAccessException when nothing matches, and that becomes
    // an empty Optional; more than one matching row still raises an exception.
    try {
      return Optional.ofNullable(this.namedParameterJdbcTemplate.
          queryForObject(sql, parameters, new RespostaGeomaisDTORowMapper()));
    } catch (EmptyResultDataAccessException ex) {
      return Optional.empty();
    }
  }

  public List<RespostaGeomaisDTO> findRespostaByIdCampo(Long idcampo) {

    MapSqlParameterSource parameters = new MapSqlParameterSource();
    parameters.addValue("idcampo", idcampo, Types.NUMERIC);

    String sql = SQL_DEFAULT.concat("where campo.id = :idcampo");

    return this.namedParameterJdbcTemplate.query(sql, parameters, new RespostaGeomaisDTORowMapper());
  }
}
