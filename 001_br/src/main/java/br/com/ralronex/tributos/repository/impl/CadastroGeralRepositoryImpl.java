/*
 * Looks up cadastros and their responsible people with SQL kept in classpath files and run through
 * NamedParameterJdbcTemplate. The two responsible-person queries bind only tipoCadastro and
 * cadastroGeral. The CPF/CNPJ search replaces the $[FILTROS] placeholder of its template with a
 * fragment built from the RSQL search text. In that fragment the vencido and tipoVinculo terms
 * become hand-written exists clauses, and the other terms go through RsqlUtils, whose parameters
 * are merged with cpfCnpj. The finished query is counted and paged by one helper.
 */
package br.com.ralronex.tributos.repository.impl;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.rsql.sql.SqlWhere;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.CadastroGeralResponsavelDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoCadastroDTO;
import br.com.ralronex.tributos.repository.CadastroGeralCustomRepository;
import br.com.ralronex.tributos.util.SqlUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CadastroGeralRepositoryImpl implements CadastroGeralCustomRepository {

    /**
     * Classpath locations of the SQL templates; each method reads its file through FileUtils on
     * every call.
     */
    private static final String CADASTRO_GERAL_RESPONSAVEL =
            "br/com/ralronex/tributos/repository/find-cadastro-geral-responsavel.sql";
    private static final String CADASTRO_GERAL_SOCIO_RESPONSAVEL =
            "br/com/ralronex/tributos/repository/find-cadastro-geral-socio-responsavel.sql";
    private static final String CADASTRO_GERAL_POR_CPF_CNPJ =
            "br/com/ralronex/tributos/repository/find-cadastro-por-cpf-cnpj.sql";
    private static final String EXCLUSAO_LOGICA_CADASTRO_GERAL_POR_ID =
            "br/com/ralronex/tributos/repository/find-exclusao-logica-cadastro-geral-por-id.sql";

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public CadastroGeralRepositoryImpl(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<CadastroGeralResponsavelDTO> findSocioMobiliario(Long tipoCadastro, Long cadastroGeral) {

        // The socio template and the proprietario template below take the same two parameters and
        // map to the same DTO; only the SQL file differs.
        String sql =
                FileUtils.readResourceAsString(CADASTRO_GERAL_SOCIO_RESPONSAVEL);

        MapSqlParameterSource parameters = new MapSqlParameterSource();

        parameters.addValue("tipoCadastro", tipoCadastro);
        parameters.addValue("cadastroGeral", cadastroGeral);

        return jdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper<>(CadastroGeralResponsavelDTO.class));
    }

    @Override
    public List<CadastroGeralResponsavelDTO> findProprietario(Long tipoCadastro, Long cadastroGeral) {

        String sql =
                FileUtils.readResourceAsString(CADASTRO_GERAL_RESPONSAVEL);

        MapSqlParameterSource parameters = new MapSqlParameterSource();

        parameters.addValue("tipoCadastro", tipoCadastro);
        parameters.addValue("cadastroGeral", cadastroGeral);

        return jdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper<>(CadastroGeralResponsavelDTO.class));
    }

    @Override
    public Page<ParcelamentoCadastroDTO> getCadastrosByCpfCnpj(String cpfCnpj, Optional<String> search, Pageable page) {

        String sql =
                FileUtils.readResourceAsString(CADASTRO_GERAL_POR_CPF_CNPJ);

        // The template must hold the literal $[FILTROS] placeholder. The fragment put there always
        // ends with a cpfCnpj condition, so it is never empty.
        String finalSql = sql.replace("$[FILTROS]", addFilterCadastros(cpfCnpj, search));

        MapSqlParameterSource parameters = new MapSqlParameterSource();

        // The simple RSQL terms are transformed a second time here only to get their parameter
        // values. Their names must match those that addFilterCadastros placed in the SQL from the
        // same transformation. Without simple terms the map starts empty.
        Optional<SqlWhere> fitrosSemFiltroComplexo = getFitrosSemFiltroComplexo(search);

        if (fitrosSemFiltroComplexo.isPresent()) {
            parameters = new MapSqlParameterSource(fitrosSemFiltroComplexo.get().getParams());
        }

        // Added after the map may have been rebuilt at the line above, which would otherwise drop
        // it; both the cpfCnpj condition and the tipoVinculo subqueries use it.
        parameters.addValue("cpfCnpj", cpfCnpj);

        return getConsultaPaginada(finalSql, parameters, page);
    }

    /**
     * Builds the text for $[FILTROS] and relies on the template defining the aliases ende, p, cg,
     * pessoaCadastro and pessoaProprietario. Each piece starts with and, so it can follow an
     * existing where. Terms are found by substring tests on the whole search text, so several
     * pieces can apply together.
     */
    private StringBuilder addFilterCadastros(String cpfCnpj, Optional<String> search) {
        StringBuilder stringBuilder = new StringBuilder();

        search.ifPresent(filtro -> {

            // vencido==true wraps the subquery in exists and vencido==false wraps it in not
            // exists. The subquery looks for a constituted debt of the same cadastro whose parcel
            // has situation type 1 and a due date before today. If both texts appear, exists is
            // chosen.
            if (filtro.contains("vencido==true") || filtro.contains("vencido==false")) {
                stringBuilder.append(String.format(" AND %s (select 1 " +
                                "                  from tribcadastrogeral geral " +
                                "                 where geral.tipocadastro = ende.tipocadastro " +
                                "                   and geral.cadastrogeral = ende.cadastrogeral " +
                                "                   and exists (select 1 " +
                                "                                 from tribdebito deb " +
                                "                                inner join tribcadastrogeral cg on deb.cadastrogeral = cg.cadastrogeral " +
                                "                                inner join tribdebitoparcela par on deb.entidade = par.entidade " +
                                "                                                         and deb.exercicio = par.exercicio " +
                                "                                                         and deb.tipocadastro = par.tipocadastro " +
                                "                                                         and deb.cadastrogeral = par.cadastrogeral " +
                                "                                                         and deb.guiarecolhimento = par.guiarecolhimento " +
                                "                                                         and deb.subdivida = par.subdivida " +
                                "                                inner join tribsituacaoparcela sit on par.situacaodebito = sit.situacaoparcela " +
                                "                                inner join tribtiposituacaoparcela tip on sit.situacaoparcela = tip.tiposituacaoparcela " +
                                "                                where deb.tipocadastro = geral.tipocadastro " +
                                "                                  and deb.cadastrogeral = geral.cadastrogeral " +
                                "                                  and deb.constituido = 'S' " +
                                "                                  and tip.tiposituacaoparcela = 1 " +
                                "                                  and par.datavencimento < current_date)) ", filtro.contains("vencido==true") ? "exists" : "not exists"));
            }

            // Keeps a cadastro when the person with cpfCnpj is flagged as the principal
            // co-responsible owner, or when no other person holds that flag.
            if (filtro.contains("tipoVinculo==PRINCIPAL") || filtro.contains("tipoVinculo!=CORESPONSAVEL")) {
                stringBuilder.append(" and (exists (select 1 from tribproprietario p2 " +
                        "        join pessoa ps on p2.pessoa = ps.pessoa " +
                        "          where p2.tipocadastro = p.tipocadastro " +
                        "          and p2.cadastrogeral = p.cadastrogeral " +
                        "          and ps.cnpj_cpf = :cpfCnpj " +
                        "          and p2.coresponsavelprincipal = 'S') " +
                        " or (not exists (select 1 from tribproprietario p2 " +
                        "                      join pessoa ps on p2.pessoa = ps.pessoa " +
                        "                    where p2.tipocadastro = p.tipocadastro " +
                        "                          and p2.cadastrogeral = p.cadastrogeral " +
                        "                     and p2.coresponsavelprincipal = 'S' " +
                        "                     and ps.cnpj_cpf <> :cpfCnpj )" +
                        ")) ");
            }

            // Keeps a cadastro only when some other person is the principal owner. If the search
            // names both kinds, this clause and the one above are ANDed.
            if (filtro.contains("tipoVinculo==CORESPONSAVEL") || filtro.contains("tipoVinculo!=PRINCIPAL")) {
                stringBuilder.append(" and exists (select 1 from tribproprietario p2 " +
                        "           join pessoa ps on p2.pessoa = ps.pessoa" +
                        "        where p2.tipocadastro = p.tipocadastro" +
                        "              and p2.cadastrogeral = p.cadastrogeral " +
                        "         and p2.coresponsavelprincipal = 'S' " +
                        "         and ps.cnpj_cpf <> :cpfCnpj " +
                        ") ");
            }

            Optional<SqlWhere> fitrosSemFiltroComplexo = getFitrosSemFiltroComplexo(search);

            // The where text gets a leading and, and its tipoCadastro, cadastroGeral and
            // pessoaNome columns are qualified with ende. Only a column name right after and is
            // rewritten; the added prefix makes that hold for the first term too.
            fitrosSemFiltroComplexo.ifPresent(sqlWhere -> stringBuilder.append(String.format(" and %s ",
                    sqlWhere.getWhere()).replace("and tipoCadastro", "and ende.tipoCadastro")
                    .replace("and cadastroGeral", "and ende.cadastroGeral")
                    .replace("and pessoaNome", "and ende.pessoaNome")));
        });

        // A 14-character cpfCnpj is matched only as the person of the cadastro. Any other length
        // also matches an owner with that number, limited to tipocadastro 1 and 9. cpfCnpj must
        // not be null, because its length is read.
        if (cpfCnpj.length() == 14) {
            stringBuilder.append(" and pessoaCadastro.cnpj_cpf = :cpfCnpj ");
        } else {
            stringBuilder.append(" and (pessoaCadastro.cnpj_cpf = :cpfCnpj or (pessoaProprietario.cnpj_cpf = :cpfCnpj and cg.tipocadastro in (1, 9))) ");
        }

        return stringBuilder;
    }

    private Optional<SqlWhere> getFitrosSemFiltroComplexo(Optional<String> search) {

        if (search.isPresent()) {

            // Splits only on the exact text ' and ' and drops every term mentioning vencido or
            // tipoVinculo, so 'vencido==true and pessoaNome==Ana' leaves 'pessoaNome==Ana'. When
            // nothing remains, as with 'vencido==true' alone, the result is empty and RsqlUtils is
            // not called.
            String searchFinal = Arrays.stream(search.get().split(" and ")).filter(filtro -> !filtro.contains("vencido") && !filtro.contains("tipoVinculo")).collect(Collectors.joining(" and "));

            return StringUtils.isNotBlank(searchFinal) ? Optional.of(RsqlUtils.transformToSql(searchFinal, ParcelamentoCadastroDTO.class)) : Optional.empty();
        }
        return Optional.empty();
    }

    private Page<ParcelamentoCadastroDTO> getConsultaPaginada(String finalSql, MapSqlParameterSource parameters,
                                                              Pageable page) {
        // Wraps the unpaged query as a subquery, so the total counts every row left after all
        // filters, with the same parameters as the page query.
        String sqlContagem = String.format("select count(*) as total from (%s) count_query", finalSql);

        Long numeroTotal = this.jdbcTemplate.queryForObject(sqlContagem, parameters,
                (rs, rowNum) -> rs.getLong("total"));

        // SqlUtils.withPagination adds the paging and is given the DataSource along with the
        // Pageable.
        String sqlComPaginacao = SqlUtils.withPagination(finalSql, page, jdbcTemplate.getJdbcTemplate().getDataSource());

        List<ParcelamentoCadastroDTO> lista = this.jdbcTemplate
                .query(sqlComPaginacao, parameters, new RalronexBeanPropertyRowMapper<>(ParcelamentoCadastroDTO.class));

        return new PageImpl<>(lista, page, numeroTotal);
    }

}
