/*
 * Returns one page of citizen registration rows for a CPF/CNPJ. An SQL template is read from the
 * classpath and filled with the filter's clause text through `String.format`. A count query over
 * that unsorted, unpaged SQL supplies the total. The same SQL, with any sort appended and
 * pagination applied, supplies the rows. Both queries share one parameter source, whose only named
 * value is `cpfcnpj`.
 */
package br.com.ralronex.tributos.repository.mobile;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.itbi.CadastroGeralCidadaoFiltroDTO;
import br.com.ralronex.tributos.dto.itbi.CadastroGeralCidadaoMobileDTO;
import br.com.ralronex.tributos.util.SqlUtils;

import java.sql.Types;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class CadastroGeralCidadaoRepository {

    private static final String SQL_CADASTRO_GERAL = "br/com/ralronex/tributos/repository/mobile/find-cadastro-por-cpf-cnpj-modulo-cidadao.sql";

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public Page<CadastroGeralCidadaoMobileDTO> getCadastrosCidadao(CadastroGeralCidadaoFiltroDTO filtro, Pageable pageable) {

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("cpfcnpj", filtro.getCpfCnpj(), Types.VARCHAR);

        // Spring's `Sort.toString` renders orders such as `nome: ASC, cpf: DESC`, and removing the
        // colons gives `nome ASC, cpf DESC`. An unsorted pageable renders as `UNSORTED`, which the
        // case-insensitive replace strips to empty, so no ORDER BY is added.
        String sort = pageable.getSort().toString().replace(":", "").replaceAll("(?i)unsorted", "");
        String finalSort = "";
        if (!sort.isEmpty()) {
            finalSort = finalSort.concat(" ORDER BY " + sort);
        }

        String sql = String.format(FileUtils.readResourceAsString(SQL_CADASTRO_GERAL),
                filtro
                        .buildFiltro());
        // The count wraps the SQL before any ORDER BY or pagination is added, so the total covers
        // every match and not just one page.
        String sqlContagem = String.format("select count(*) as total from (%s) count_query", sql);
        Long numeroTotal =
                namedParameterJdbcTemplate.queryForObject(sqlContagem, parameters, (rs, rowNum) -> rs.getLong("total"));

        // The sort is appended before pagination is applied, so rows are ordered first and then
        // cut to the requested page.
        String sqlComPaginacao =
                SqlUtils.withPagination(sql.concat(" "
                                + finalSort),
                        pageable,
                        namedParameterJdbcTemplate
                                .getJdbcTemplate()
                                .getDataSource());

        List<CadastroGeralCidadaoMobileDTO> list =
                namedParameterJdbcTemplate.query(sqlComPaginacao, parameters, new RalronexBeanPropertyRowMapper<>(CadastroGeralCidadaoMobileDTO.class));

        // A null count falls back to 0, so the page total is never null.
        return new PageImpl<>(list,
                pageable,
                Optional
                        .ofNullable(numeroTotal)
                        .orElse(0L));
    }
}
