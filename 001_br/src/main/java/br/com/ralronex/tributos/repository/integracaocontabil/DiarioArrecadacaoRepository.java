/*
 * Builds and runs the SQL for the daily revenue journal by filling the three %s placeholders of
 * one SQL resource template with a select list, the filter's where clause and an order by clause.
 * The filter supplies both the where text and its named parameters, and the entity id is always
 * added as one more parameter. The same template serves three reads: the full ordered list, one
 * page plus a separate row count, and a single row of sums. Every call rereads the template
 * resource and formats it anew, so nothing is cached between calls.
 */
package br.com.ralronex.tributos.repository.integracaocontabil;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.dto.integracaocontabil.DiarioArrecadacaoConsultaDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.FiltroDiarioArrecadacaoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.TotalizadorDiarioArrecadacaoDTO;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import static br.com.ralronex.core.utils.FileUtils.readResourceAsString;
import static br.com.ralronex.tributos.util.SqlUtils.withPagination;
import static java.lang.String.format;

@Repository
@Slf4j
public class DiarioArrecadacaoRepository {

    // Template with placeholders for the select, where and order by clauses
    private static final String QUERY_DIARIO = "br/com/ralronex/tributos/repository/integracaocontabil/find-diario-arrecadacao.sql";
    /**
     * Name of the named parameter that carries the entity id; each query adds it on top of the
     * filter's own parameters.
     */
    private static final String ENTIDADE = "entidade";

    /**
     * Column list for the detail rows; the aliases name the columns the row mapper reads. A
     * tipopessoa of 'J' becomes JURIDICA and any other value, null included, becomes FISICA.
     * classificacaotributo codes P, J, M, C and F become their names, any other code gives null,
     * and tipoOrigemReceita is the same constant on every row.
     */
    private static final String SELECT_CLAUSE =
            "lotecontabil.datalote as dataArrecadacao,\n" +
            "       lotecontabil.tipolote as tipoMovimento,\n" +
            "       lotecontabil.id as idLote, \n" +
            "       case when pessoa.tipopessoa = 'J' then 'JURIDICA' \n" +
            "            else 'FISICA' \n" +
            "       end as tipoPessoa \n," +
            "       pessoa.cnpj_cpf as cpfCnpj,\n" +
            "       pessoa.nome,\n" +
            "       debito.tipocadastro,\n" +
            "       debito.cadastrogeral,\n" +
            "       debito.iddebito,\n" +
            "       receitatipo.tiporeceita as idTipoTributo,\n" +
            "       receitatipo.descricao as descricaoTipoTributo,\n" +
            "       receita.receita as codigoTributo,\n" +
            "       operacaolote.codigotce as codigoTipoOperacaoDeducao,\n" +
            "       operacaolote.descricao as descricaoTipoOperacaoDeducao,\n" +
            "       itemcontabil.id as idLoteItemIntegracaoContabil,\n" +
            "       itemcontabil.idtipooperacaodeducao as idTipoOperacaoDeducao,\n" +
            "       itemcontabil.situacaolegal as situacaoLegal,\n" +
            "       'OUTRAS_RECEITAS' as tipoOrigemReceita,\n" +
            "       case when itemcontabil.classificacaotributo = 'P' then 'PRINCIPAL' \n" +
            "            when itemcontabil.classificacaotributo = 'J' then 'JUROS' \n" +
            "            when itemcontabil.classificacaotributo = 'M' then 'MULTA' \n" +
            "            when itemcontabil.classificacaotributo = 'C' then 'CORRECAO' \n" +
            "            when itemcontabil.classificacaotributo = 'F' then 'JUROS_FINANCIAMENTO' \n" +
            "            else null \n" +
            "       end as classificacaotributo \n," +
            "       itemcontabil.valortributo,\n" +
            "       itemcontabil.valordeducao";

    /**
     * Sorts by batch date, person name, registration, revenue type and then the debt's year, guide
     * and sub-debt, so rows come back in a fixed order; the list and paged queries both use it.
     */
    private static final String ORDERBY_CLAUSE =
            "order by lotecontabil.datalote,\n" +
            "       pessoa.nome,\n" +
            "       debito.cadastrogeral,\n" +
            "       receitatipo.tiporeceita,\n" +
            "       debito.exercicio,\n" +
            "       debito.guiarecolhimento,\n" +
            "       debito.subdivida";

    /**
     * Used instead of the column list for the totals; coalesce makes null values count as zero,
     * and an aggregate with no group by yields one row even when no row matches, with null sums in
     * that case.
     */
    private static final String SELECT_TOTAL_CLAUSE =
            "sum(coalesce(itemcontabil.valortributo, 0)) as valorTributo,\n" +
            "       sum(coalesce(itemcontabil.valordeducao, 0)) as valorDeducao";

    /**
     * Shared by all queries; its inner JdbcTemplate's DataSource is also handed to the paging
     * helper.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public DiarioArrecadacaoRepository(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    /**
     * Returns every matching row with no paging, in the order set by ORDERBY_CLAUSE.
     */
    public List<DiarioArrecadacaoConsultaDTO> findAllDiariosArrecadacao(FiltroDiarioArrecadacaoDTO filtro, Long entidade) {
        MapSqlParameterSource parameters = getMapSqlParameterSource(filtro, entidade);

        // Arguments go into the template's placeholders by position: select list first, then where
        // clause, then order by; swapping them produces broken SQL.
        String sql = format(readResourceAsString(QUERY_DIARIO),
                SELECT_CLAUSE,
                filtro.buildWhereClause(),
                ORDERBY_CLAUSE);

        log.debug("Query do di\u00e3rio de arrecada\u00e7\u00e3o sem pagina\u00e7\u00e3o: {} - Parametros: {}", sql, parameters);
        return namedParameterJdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper<>(DiarioArrecadacaoConsultaDTO.class));
    }

    private MapSqlParameterSource getMapSqlParameterSource(FiltroDiarioArrecadacaoDTO filtro, Long entidade) {
        MapSqlParameterSource parameters = filtro.buildMapSqlParameter();
        parameters.addValue(ENTIDADE, entidade);
        return parameters;
    }

    /**
     * Runs two queries against the same parameters: a count over the full unpaged SQL, then the
     * paged SQL for the requested slice.
     */
    public Page<DiarioArrecadacaoConsultaDTO> findDiariosArrecadacao(FiltroDiarioArrecadacaoDTO filtro, Long entidade, Pageable pageable) {
        MapSqlParameterSource parameters = getMapSqlParameterSource(filtro, entidade);

        String sql = format(readResourceAsString(QUERY_DIARIO),
                SELECT_CLAUSE,
                filtro.buildWhereClause(),
                ORDERBY_CLAUSE);
        // Wraps the whole query, order by included, as a subquery so the count sees exactly the
        // filtered rows; with a total of 45 and a page size of 20, the PageImpl reports 3 pages.
        String sqlCountTotal = format("select count(*) as total from (%s) count_query", sql);

        Long total = namedParameterJdbcTemplate.queryForObject(sqlCountTotal, parameters, (rs, rowNum) -> rs.getLong("total"));
        // Paging is added only after the count has run, so the total is not limited by the page
        // size or offset.
        String sqlWithPagination = withPagination(sql, pageable, namedParameterJdbcTemplate.getJdbcTemplate().getDataSource());
        log.debug("Query do di\u00e3rio de arrecada\u00e7\u00e3o com pagina\u00e7\u00e3o: {} - Parametros: {}", sql, parameters);

        List<DiarioArrecadacaoConsultaDTO> resultQuery = namedParameterJdbcTemplate.query(sqlWithPagination, parameters, new RalronexBeanPropertyRowMapper<>(DiarioArrecadacaoConsultaDTO.class));
        return new PageImpl<>(resultQuery, pageable, total);
    }

    /**
     * Builds the same parameters as getMapSqlParameterSource, then uses the sum columns and an
     * empty string for the order by placeholder; queryForObject needs exactly one row, which the
     * ungrouped aggregate gives.
     */
    public TotalizadorDiarioArrecadacaoDTO getTotalizador(FiltroDiarioArrecadacaoDTO filtro, Long entidade) {
        MapSqlParameterSource parameters = filtro.buildMapSqlParameter();
        parameters.addValue(ENTIDADE, entidade);

        String sql = format(readResourceAsString(QUERY_DIARIO),
                SELECT_TOTAL_CLAUSE,
                filtro.buildWhereClause(),
                "");

        log.debug("Query do totalizador do di\u00e3rio de arrecada\u00e7\u00e3o: {} - Parametros: {}", sql, parameters);
        return namedParameterJdbcTemplate.queryForObject(sql, parameters, new RalronexBeanPropertyRowMapper<>(TotalizadorDiarioArrecadacaoDTO.class));
    }

}
