package br.com.ralronex.tributos.calculo.repository;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Checks over TRIBCADASTROGERAL for the calculation filters, which are SQL conditions on the alias
 * "cadastrogeral" (see Calculo.buildFilterCadastros).
 */
@Repository
public class CadastroGeralCalculoRepository {

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public CadastroGeralCalculoRepository(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    /**
     * True when the filter selects at least one cadastro not logically deleted.
     */
    public boolean temUmCadastroGeralPeloMenos(String filtro) {
        // An empty cadastro list leaves the filter starting with " and ...".
        String condicao = StringUtils.removeStartIgnoreCase(StringUtils.trimToEmpty(filtro), "and ");
        String sql = "select exists (select 1 from tribcadastrogeral cadastrogeral "
                + "where cadastrogeral.exclusaologica = 'N'"
                + (StringUtils.isBlank(condicao) ? "" : String.format(" and (%s)", condicao))
                + ")";
        return Boolean.TRUE.equals(namedParameterJdbcTemplate.queryForObject(sql, new MapSqlParameterSource(), Boolean.class));
    }
}
