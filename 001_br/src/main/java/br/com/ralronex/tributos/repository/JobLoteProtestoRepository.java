/*
 * Reads protest-lot batch job executions from one SQL resource that contains a $[FILTROS]
 * placeholder. The placeholder is filled either with a fixed job-execution condition or with an
 * RSQL search translated into SQL. The paged variant runs a count query over the filtered SQL and
 * then the paginated SQL, using the same parameters for both. It wraps the two results in a
 * PageImpl.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.rsql.sql.SqlWhere;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.LoteBatchInstanceDTO;
import br.com.ralronex.tributos.util.SqlUtils;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class JobLoteProtestoRepository {

    private static final String SQL_JOB_CRIACAO_PROTESTO_BY_FILTRES = "br/com/ralronex/tributos/repository/find-job-protesto-by-filter.sql";

    private NamedParameterJdbcTemplate namedJdbcTemplate;

    public JobLoteProtestoRepository(NamedParameterJdbcTemplate namedParameterJdbcTemplate){
        this.namedJdbcTemplate = namedParameterJdbcTemplate;
    }

    /**
     * The id is matched against job_execution_id (bound under the name idLote), not the job
     * instance id.
     */
    public List<LoteBatchInstanceDTO> getLoteProtestosByIdJob(Long idJob) {
        String sql = FileUtils.readResourceAsString(SQL_JOB_CRIACAO_PROTESTO_BY_FILTRES);

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("idLote", idJob);

        String finalSql = sql.replace("$[FILTROS]", " and bje.job_execution_id = :idLote ");

        return namedJdbcTemplate.query(finalSql, parameters, (rs, rowNum) -> LoteBatchInstanceDTO.from(rs));

    }

    public Page<LoteBatchInstanceDTO> getLoteProtestos(Optional<String> search,
                                                 Pageable pageable) {
        String sql = FileUtils.readResourceAsString(SQL_JOB_CRIACAO_PROTESTO_BY_FILTRES);

        String finalSql = sql.replace("$[FILTROS]", addFilterTela(search));

        MapSqlParameterSource parameters = new MapSqlParameterSource();

        // The RSQL text is parsed here and again in addFilterTela, once for its parameters and
        // once for its WHERE text. Both parse the same string, so the placeholders match. With no
        // search, the parameter source is empty.
        Optional<SqlWhere> sqlWhere = createNewConditions(search.orElse(null));
        if (sqlWhere.isPresent()) {
            parameters = new MapSqlParameterSource(sqlWhere.get().getParams());
        }

        //Montando query para fazer a contagem para passar para montar a pagina
        String sqlContagem = String.format("select count(*) as total from (%s) count_query", finalSql);
        // The count wraps the unpaginated SQL, so the total covers all filtered rows, not just one
        // page.
        Long numeroTotal = namedJdbcTemplate.queryForObject(sqlContagem,
                parameters, (rs, rowNum) -> rs.getLong("total"));

        String sqlComPaginacao = SqlUtils.withPagination(finalSql, pageable,
                namedJdbcTemplate.getJdbcTemplate().getDataSource());

        List<LoteBatchInstanceDTO> lista = namedJdbcTemplate.query(sqlComPaginacao, parameters,
                (rs, rowNum) -> LoteBatchInstanceDTO.from(rs));

        return new PageImpl<>(lista, pageable, numeroTotal);
    }

    /**
     * Renames the DTO properties produced by the RSQL translation to real columns. dataInicio
     * becomes trunc(bje.start_time), so it compares by day. The trailing space in each pattern
     * limits replacement to the whole property name. A blank or absent search yields an empty
     * builder, which simply removes the placeholder.
     */
    private StringBuilder addFilterTela(Optional<String> search) {
        StringBuilder stringBuilder = new StringBuilder();

        if (search.isPresent()) {
            String filtro = search.get();

            Optional<SqlWhere> filtros = createNewConditions(filtro);
            filtros.ifPresent(sqlWhere ->
                    stringBuilder.append(String.format(" and %s ", sqlWhere.getWhere())
                           .replace("instanceId ", "bji.job_instance_id ")
                           .replace("dataInicio ", "trunc(bje.start_time) ")));

        }
        return stringBuilder;
    }

    /**
     * A null, empty or whitespace-only filter yields Optional.empty instead of being passed to the
     * RSQL translator.
     */
    private static Optional<SqlWhere> createNewConditions(final String filtro) {
        return StringUtils.isNotBlank(filtro)
                ? Optional.of(RsqlUtils.transformToSql(filtro, LoteBatchInstanceDTO.class))
                : Optional.empty();
    }

}
