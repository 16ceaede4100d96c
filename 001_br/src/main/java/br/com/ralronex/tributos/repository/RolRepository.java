/*
 * Reads one rol with plain SQL through NamedParameterJdbcTemplate. Each tribrol row is joined to
 * its parcela-tributo, that row's parcela and the parcela's débito, then mapped into
 * RolDividaTributoDTO. The SQL is a constant, and the rol id is the only value bound at call time.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.domain.RolDividaTributoDTO;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * A rol is a list of parcela-tributos (TRIBROL, by iddebitoparcelareceita) with the accruals the
 * reference system computed for them, read together with the debt data the accrual calculation
 * needs.
 */
@Repository
public class RolRepository {

    /**
     * The joins climb the key. The parcela-tributo is matched by its id, the parcela by seven
     * shared columns from entidade through parcela, and the débito by the same columns without
     * parcela. The aliases divida and tributo rename guiarecolhimento and receita. The parcelado
     * column is true only for 'S', and any other value, null included, gives false. The order by
     * débito, parcela and tributo keeps each débito's rows together.
     */
    private static final String SQL_ROL_DIVIDA_TRIBUTO =
            "select d.iddebito, d.entidade, d.exercicio, d.guiarecolhimento as divida, dpr.parcela, "
                    + "       dpr.receita as tributo, d.datalancamento, dp.datavencimento, d.formacorrecao, "
                    + "       dp.situacaolegal, case when d.parcelado = 'S' then true else false end as parcelado, "
                    + "       dpr.valor, rol.valoratualizado, rol.valorcorrecao, rol.valormulta, rol.valorjuros "
                    + "  from tribrol rol "
                    + "  join tribdebitoparcelareceita dpr on dpr.iddebitoparcelareceita = rol.iddebitoparcelareceita "
                    + "  join tribdebitoparcela dp on dp.entidade = dpr.entidade "
                    + "                           and dp.exercicio = dpr.exercicio "
                    + "                           and dp.tipocadastro = dpr.tipocadastro "
                    + "                           and dp.cadastrogeral = dpr.cadastrogeral "
                    + "                           and dp.guiarecolhimento = dpr.guiarecolhimento "
                    + "                           and dp.subdivida = dpr.subdivida "
                    + "                           and dp.parcela = dpr.parcela "
                    + "  join tribdebito d on d.entidade = dp.entidade "
                    + "                   and d.exercicio = dp.exercicio "
                    + "                   and d.tipocadastro = dp.tipocadastro "
                    + "                   and d.cadastrogeral = dp.cadastrogeral "
                    + "                   and d.guiarecolhimento = dp.guiarecolhimento "
                    + "                   and d.subdivida = dp.subdivida "
                    + " where rol.idrol = :idRol "
                    + " order by d.iddebito, dpr.parcela, dpr.receita";

    /**
     * The only state, set once in the constructor and shared by every call.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public RolRepository(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    /**
     * Returns an empty list when the rol has no rows; a null idRol binds SQL null, which equals
     * nothing, so it also gives an empty list.
     */
    public List<RolDividaTributoDTO> findRolDividaTributo(Long idRol) {
        return namedParameterJdbcTemplate.query(SQL_ROL_DIVIDA_TRIBUTO, new MapSqlParameterSource("idRol", idRol),
                new RalronexBeanPropertyRowMapper<>(RolDividaTributoDTO.class));
    }
}
