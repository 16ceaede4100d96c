/*
 * Read-only lookups for ITBI integration, run through one NamedParameterJdbcTemplate and returned
 * as column maps, except the appraisal list, which maps into AvaliacaoDTO. Most SQL comes from
 * classpath .sql resources, and several methods append joins or conditions to that text. Each
 * resource must therefore stop where the appended text is valid: an open FROM with the expected
 * alias, or an existing WHERE for the " AND" clauses. The cadastro and owner queries share one
 * pattern. Given a date, they return rows created, changed, logically deleted or restored since
 * then. Without a date, they return only rows not logically deleted.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.dto.AvaliacaoDTO;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class IntegracaoItbiRepository {

    /**
     * The only state, shared by every method; each call builds its own SQL and parameters.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    public IntegracaoItbiRepository(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Only Boolean.FALSE narrows the street list to cities of an entidade flagged
     * entidadeprincipal 'S'; TRUE or null return every row. The appended join references alias
     * logr, so the resource must end inside its FROM clause. The appended text has no named
     * parameters, so the parameter source stays empty.
     */
    public List<Map<String, Object>> findAllLogradouro(Boolean getTodos) {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();

        StringBuilder sql = new StringBuilder(FileUtils.readResourceAsString("br/com/ralronex/tributos/repository/itbi-logradouro.sql"));
        if (Boolean.FALSE.equals(getTodos)) {
            sql.append(" inner join cidade cid on cid.cidade = logr.cidade\n" +
                    "inner join entidade ent on ent.cidade = cid.cidade\n" +
                    "where ent.entidadeprincipal = 'S'");
        }

        return jdbcTemplate.queryForList(sql.toString(), parameterSource);
    }

    public List<Map<String, Object>> findAllTipoLogradouro() {
        SqlParameterSource parameterSource = new EmptySqlParameterSource();

        StringBuilder sql = new StringBuilder(FileUtils.readResourceAsString("br/com/ralronex/tributos/repository/itbi-tipologradouro.sql"));

        return jdbcTemplate.queryForList(sql.toString(), parameterSource);
    }

    /**
     * Same narrowing as the street list, but the appended join references alias bar from the
     * neighbourhood resource.
     */
    public List<Map<String, Object>> findAllBairro(Boolean getTodos) {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();

        StringBuilder sql = new StringBuilder(FileUtils.readResourceAsString("br/com/ralronex/tributos/repository/itbi-bairro.sql"));
        if (Boolean.FALSE.equals(getTodos)) {
            sql.append(" inner join cidade cid on cid.cidade = bar.cidade\n" +
                    "inner join entidade ent on ent.cidade = cid.cidade\n" +
                    "where ent.entidadeprincipal = 'S'");
        }

        return jdbcTemplate.queryForList(sql.toString(), parameterSource);
    }

    /**
     * The city resource already exposes alias cid, so one join to entidade is enough to keep only
     * the principal entity's city when getTodos is FALSE.
     */
    public List<Map<String, Object>> findAllCidade(Boolean getTodos) {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();

        StringBuilder sql = new StringBuilder(FileUtils.readResourceAsString("br/com/ralronex/tributos/repository/itbi-cidade.sql"));

        if (Boolean.FALSE.equals(getTodos)) {
            sql.append(" inner join entidade ent on ent.cidade = cid.cidade\n" +
                    "where ent.entidadeprincipal = 'S'");
        }

        return jdbcTemplate.queryForList(sql.toString(), parameterSource);
    }

    /**
     * The quoted aliases fix the map keys to "codigo" and "descricao" in that exact case; unquoted
     * identifiers could be case-folded by the database.
     */
    public List<Map<String, Object>> findAllTipoItbi() {
        SqlParameterSource parameterSource = new EmptySqlParameterSource();

        return jdbcTemplate.queryForList("SELECT IDTIPOITBI AS \"codigo\", descricao as \"descricao\" FROM TRIBTIPOITBI ORDER BY IDTIPOITBI", parameterSource);
    }

    public List<Map<String, Object>> findAllTipoVinculo() {
        SqlParameterSource parameterSource = new EmptySqlParameterSource();

        StringBuilder sql = new StringBuilder(FileUtils.readResourceAsString("br/com/ralronex/tributos/repository/itbi-vinculo.sql"));

        return jdbcTemplate.queryForList(sql.toString(), parameterSource);
    }

    /**
     * TipoCadastro.IMOBILIARIO selects the urban resource; any other value, null included, selects
     * the rural one. Both resources must alias the cadastro as CG and end with a WHERE clause,
     * because " AND" and ORDER BY CG.IDKEY are appended.
     */
    public List<Map<String, Object>> findAllCadastros(TipoCadastro tipoCadastro, Optional<LocalDate> since) {
        String sqlPath = TipoCadastro.IMOBILIARIO.equals(tipoCadastro)
                ? "br/com/ralronex/tributos/repository/itbi-cadastroimobiliario.sql"
                : "br/com/ralronex/tributos/repository/itbi-cadastrorural.sql";
        StringBuilder sql = new StringBuilder(FileUtils.readResourceAsString(sqlPath));

        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        if (since.isPresent()) {
            // With a date, logically deleted rows are not excluded. A cadastro deleted on or after
            // that day is returned through DATAEXCLUSAOLOGICA, as are inclusions, changes and
            // restorations on or after it.
            sql.append(" AND ( ")
                    .append("(CG.DATAINCLUSAO >= :DATABASE) OR ")
                    .append("(CG.DATAALTERACAO >= :DATABASE) OR ")
                    .append("(CG.DATAEXCLUSAOLOGICA >= :DATABASE) OR ")
                    .append("(CG.DATARESTAURACAOLOGICA >= :DATABASE) ")
                    .append(" ) ");

            // Date.valueOf gives midnight of the chosen day, so a timestamp column later on that
            // same day still satisfies >=.
            parameterSource.addValue("DATABASE", Date.valueOf(since.get()), Types.DATE);

        } else {
            sql.append(" AND CG.EXCLUSAOLOGICA = 'N' ");
        }
        sql.append(" ORDER BY CG.IDKEY ");

        return jdbcTemplate.queryForList(sql.toString(), parameterSource);
    }

    /**
     * tipoCadastro is dereferenced through getValue, so it must not be null. The date handling and
     * ordering follow findAllCadastros, and the resource must use alias CG and leave a WHERE open.
     */
    public List<Map<String, Object>> findAllProprietariosPorTipoCadastro(Optional<LocalDate> since, TipoCadastro tipoCadastro) {

        MapSqlParameterSource parameterSource = new MapSqlParameterSource();

        StringBuilder sql = new StringBuilder(FileUtils.readResourceAsString("br/com/ralronex/tributos/repository/itbi-proprietario.sql"));

        parameterSource.addValue("tipoCadastro", tipoCadastro.getValue());

        if (since.isPresent()) {
            sql.append(" AND ( ")
                    .append("(CG.DATAINCLUSAO >= :DATABASE) OR ")
                    .append("(CG.DATAALTERACAO >= :DATABASE) OR ")
                    .append("(CG.DATAEXCLUSAOLOGICA >= :DATABASE) OR ")
                    .append("(CG.DATARESTAURACAOLOGICA >= :DATABASE) ")
                    .append(" ) ");

            parameterSource.addValue("DATABASE", Date.valueOf(since.get()), Types.DATE);

        } else {
            sql.append(" AND CG.EXCLUSAOLOGICA = 'N' ");
        }

        sql.append(" ORDER BY CG.IDKEY ");

        // Each row keeps its flat columns and gains an "endereco" entry: a TreeMap, sorted by key,
        // holding the eight address values. ColumnMapRowMapper builds a case-insensitive map, so
        // the lowercase lookups match upper-case column labels. An address column the query does
        // not return is stored as null.
        return jdbcTemplate.query(sql.toString(), parameterSource, new ColumnMapRowMapper() {
            @Override
            public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
                Map<String, Object> row = super.mapRow(rs, rowNum);

                Map<String, Object> endereco = new TreeMap<>();
                Stream.of("logradouro", "cep", "bairro", "cidade", "numero", "uf", "complemento", "ibge").forEach(key -> {
                    endereco.put(key, row.get(key));
                });

                row.put("endereco", endereco);

                return row;
            }
        });
    }


    public List<Map<String, Object>> findAllTipoSegmento() {
        SqlParameterSource parameterSource = new EmptySqlParameterSource();

        return jdbcTemplate.queryForList("SELECT SEG.TIPOSEGMENTO AS \"id\", SEG.DESCRICAO as \"descricao\" FROM TRIBTIPOSEGMENTO SEG ORDER BY SEG.TIPOSEGMENTO", parameterSource);
    }

    /**
     * The S/N flags become the strings 'true' and 'false', not booleans. A null flag counts as
     * 'N', so it reads 'false'.
     */
    public List<Map<String, Object>> findAllParamentrosItbi() {
        SqlParameterSource parameterSource = new EmptySqlParameterSource();

        return jdbcTemplate.queryForList("SELECT TPI.PARAMETROITBI AS \"id\", TPI.DESCRICAO as \"descricao\", " +
                "CASE WHEN COALESCE(TPI.ATIVO, 'N') = 'S' THEN 'true' ELSE 'false' END \"ativo\"," +
                "CASE WHEN COALESCE(TPI.TRANSFAUTOMATICA, 'N') = 'S' THEN 'true' ELSE 'false' END \"transferenciaAutomatica\"," +
                "TPI.ALIQUOTA as \"aliquotaNormal\", TPI.ALIQUOTAFINANC as \"aliquotaFinanciado\", TPI.ALIQUOTAFINANCAVISTA as \"aliquotaFinanciadoAVista\", TPI.ALIQUOTAANUENCIA as \"aliquotaAnuencia\" " +
                " FROM TRIBPARAMETROITBI TPI " +
                "ORDER BY TPI.PARAMETROITBI", parameterSource);
    }

    /**
     * Merges two sources of a cadastro's valuation history. The first is appraisal receipts, whose
     * document is either absent (LEFT JOIN) or not cancelled. The second is ITBIs marked
     * TRANSFERIDO 'T', valued as the sum of both bases with null treated as 0. Example:
     * BASECALCULO 100000 plus a null BASECALCULOFINANCIADO gives 100000. The trailing ORDER BY
     * sorts the combined set: newest first, then larger value.
     */
    public List<AvaliacaoDTO> findAllLaudoAvaliacao(Long tipoCadastro, Long cadastroGeral) {
        final String sql =  "(SELECT DISTINCT A.IDRECIBOAVALIACAO AS id, A.DATA AS dataLancamento, A.VALORVENALFINAL AS valorTransacaoAvaliacao \n" +
                "FROM TRIBAVALIACAOITBI A INNER JOIN TRIBRECIBOITBICADASTRO B ON A.IDRECIBOAVALIACAO = B.IDRECIBOAVALIACAO\n" +
                "LEFT JOIN TRIBDOCUMENTO C\n" +
                "ON A.DOC_TIPO = C.TIPODOCUMENTO\n" +
                "AND A.DOC_EXERCICIO = C.EXERCICIO\n" +
                "AND A.DOC_DOCUMENTO = C.DOCUMENTO\n" +
                "WHERE B.TIPOCADASTRO = :TIPOCADASTRO AND B.CADASTROGERAL = :CADASTROGERAL\n" +
                "AND COALESCE(C.CANCELADO, 'N') = 'N') UNION ALL " +
                "(SELECT ITBI.IDSEQUENCIA as id, ITBI.DATALANCAMENTO as dataLancamento, coalesce(ITBI.BASECALCULO, 0) + coalesce(ITBI.BASECALCULOFINANCIADO, 0) as valorTransacaoAvaliacao FROM TRIBIMOBILIARIOITBI ITBI WHERE ITBI.TIPOCADASTRO = :TIPOCADASTRO AND ITBI.CADASTROGERAL = :CADASTROGERAL AND TRANSFERIDO = 'T')"+
                " ORDER BY dataLancamento DESC, valorTransacaoAvaliacao DESC ";

        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        parameterSource.addValue("TIPOCADASTRO", tipoCadastro, Types.NUMERIC);
        parameterSource.addValue("CADASTROGERAL", cadastroGeral, Types.NUMERIC);

        RalronexBeanPropertyRowMapper mapper = new RalronexBeanPropertyRowMapper(AvaliacaoDTO.class);

        return jdbcTemplate.query(sql, parameterSource, mapper);
    }
}
