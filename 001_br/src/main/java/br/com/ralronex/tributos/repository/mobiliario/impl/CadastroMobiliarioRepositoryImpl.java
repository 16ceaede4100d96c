/*
 * Runs a paged search of active mobiliario registers by building native SQL from fixed fragments.
 * A base query is extended with an optional name filter, an optional activity-group filter and a
 * fixed ordering. That text then runs twice through the same named-parameter template, once
 * wrapped in a count and once with pagination applied. The rows are mapped into
 * CadastroMobiliarioMobileDTO and returned inside a Page.
 */
package br.com.ralronex.tributos.repository.mobiliario.impl;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.dto.mobile.CadastroMobiliarioMobileDTO;
import br.com.ralronex.tributos.repository.mobiliario.CadastroMobiliarioRepositoryCustom;
import br.com.ralronex.tributos.util.SqlUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CadastroMobiliarioRepositoryImpl implements CadastroMobiliarioRepositoryCustom {

    /**
     * Joins each register to its situation, situation type, owner person, and each CNAE code with
     * its section. It keeps only TIPOCADASTRO 2, current situation 'S', non-closing type and rows
     * not logically excluded. DISTINCT collapses the duplicate rows that a register with several
     * CNAE codes would produce. The trailing space lets the AND fragments be appended directly.
     */
    private static final String SQL_BASE_CADASTROS_ATIVOS = "SELECT DISTINCT "
        + "TCM.CADASTROGERAL AS CADASTROGERAL, "
        + "PES.CNPJ_CPF AS CPFCNPJ, "
        + "PES.NOME AS RAZAOSOCIAL, "
        + "PES.NOMEFANTASIA AS NOMEFANTASIA "
        + "FROM TRIBCADASTROMOBILIARIO TCM "
        + "JOIN TRIBCADASTROGERAL TCG "
        + "\tON (TCM.TIPOCADASTRO = TCG.TIPOCADASTRO "
        + "\tAND TCM.CADASTROGERAL = TCG.CADASTROGERAL) "
        + "JOIN TRIBMOBILIARIOSITUACAO TIS "
        + "\tON (TCG.TIPOCADASTRO = TIS.TIPOCADASTRO "
        + "\tAND TCG.CADASTROGERAL = TIS.CADASTROGERAL) "
        + "JOIN TRIBSITUACAOMOBILIARIO TSI "
        + " \tON TIS.SITUACAOMOBILIARIO = TSI.SITUACAOMOBILIARIO "
        + "JOIN TRIBTIPOSITUACAOMOBILIARIO TTSM "
        + " \tON TTSM.TIPOSITUACAOMOBILIARIO = TSI.TIPOSITUACAOMOBILIARIO "
        + "JOIN PESSOA PES "
        + "\tON PES.PESSOA = TCG.PESSOA "
        + "JOIN TRIBMOBILIARIOCNAE TMC "
        + "\tON (TMC.CADASTROGERAL = TCM.CADASTROGERAL "
        + "\tAND TMC.TIPOCADASTRO = TCM.TIPOCADASTRO) "
        + "JOIN CNAE CN "
        + "\tON CN.CNAE = TMC.CNAE "
        + "JOIN CNAESECAO CNS "
        + "\tON CNS.SECAO = CN.SECAO "
        + "WHERE TCG.TIPOCADASTRO = 2 "
        + "AND TIS.ATUAL = 'S' "
        + "   AND TTSM.ENCERRAMENTO = 'N' "
        + "AND TCG.EXCLUSAOLOGICA = 'N' ";

    /**
     * The single :nome value is compared with both the company name and the trade name, ignoring
     * case. With nome "padaria" it is bound as "%padaria%", matching either column that contains
     * that text anywhere.
     */
    private static final String SQL_CADASTROS_POR_RAZAO_SOCIAL_OU_FANTASIA = "AND (UPPER(PES.NOME) LIKE UPPER(:nome) "
            + "OR UPPER(PES.NOMEFANTASIA) LIKE UPPER(:nome)) ";

    private static final String SQL_CADASTROS_POR_GRUPO_ATIVIDADE = "AND CNS.SECAO = :grupoAtividade ";


    /**
     * Appended after every optional filter, since ORDER BY must follow all WHERE conditions.
     */
    private static final String SQL_ORDENACAO_POR_RAZAO_SOCIAL = "ORDER BY PES.NOME ";

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public CadastroMobiliarioRepositoryImpl(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public Page<CadastroMobiliarioMobileDTO> searchCadastrosAtivosByNomeAndGrupoAtividade(String nome,
                                                                                          String grupoAtividade,
                                                                                          Pageable pageable) {
        String sql = SQL_BASE_CADASTROS_ATIVOS;

        MapSqlParameterSource params = new MapSqlParameterSource();

        // A null or blank argument leaves out both the fragment and its parameter, so that filter
        // is not applied at all.
        if (StringUtils.isNotBlank(nome)) {
            sql = sql.concat(SQL_CADASTROS_POR_RAZAO_SOCIAL_OU_FANTASIA);
            params.addValue("nome", "%" + nome + "%");
        }

        if (StringUtils.isNotBlank(grupoAtividade)) {
            sql = sql.concat(SQL_CADASTROS_POR_GRUPO_ATIVIDADE);
            params.addValue("grupoAtividade", grupoAtividade);
        }

        sql = sql.concat(SQL_ORDENACAO_POR_RAZAO_SOCIAL);
        // The count wraps the full filtered query as a derived table with the same parameters, so
        // the total covers every matching row, not just the requested page.
        String sqlContagem = String.format("select count(*) as total from (%s) count_query", sql);

        Long numeroTotal = namedParameterJdbcTemplate.queryForObject(sqlContagem, params,
                (rs, rowNum) -> rs.getLong("total"));

        String sqlComPaginacao = SqlUtils.withPagination(sql, pageable,
                namedParameterJdbcTemplate.getJdbcTemplate().getDataSource());

        List<CadastroMobiliarioMobileDTO> cadastrosDTO = namedParameterJdbcTemplate.query(sqlComPaginacao,
                params, new RalronexBeanPropertyRowMapper(CadastroMobiliarioMobileDTO.class));

        return new PageImpl<>(cadastrosDTO, pageable, numeroTotal);
    }

}
