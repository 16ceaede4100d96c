/*
 * Answers the custom batch item queries with plain SQL read from classpath resources and run
 * through NamedParameterJdbcTemplate. Each method reads its SQL file on every call, binds its
 * arguments as named parameters and maps each row onto a DTO with RalronexBeanPropertyRowMapper.
 * The three date-based methods bind the date as java.sql.Date and the date's year as the fiscal
 * year. Methods share no state other than the template.
 */
package br.com.ralronex.tributos.repository.integracaocontabil;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteItemIntegracaoContabilAgrupadoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteItemPagamentoIntegracaoContabilDTO;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import static br.com.ralronex.core.utils.FileUtils.readResourceAsString;

@Repository
public class LoteItemIntegracaoContabilRepositoryImpl implements LoteItemIntegracaoContabilCustomRepository {

    /**
     * Classpath paths of the SQL files; the parameter names bound in each method have to match the
     * names used inside the matching file.
     */
    private static final String CONSULTA_LOTE_PAGAMENTO = "br/com/ralronex/tributos/repository/integracaocontabil/consulta-lote-pagamento.sql";
    private static final String CONSULTA_LOTE_ESTORNO = "br/com/ralronex/tributos/repository/integracaocontabil/consulta-lote-estorno.sql";
    private static final String CONSULTA_LOTE_REABILITACAO = "br/com/ralronex/tributos/repository/integracaocontabil/consulta-lote-reabilitacao.sql";
    private static final String CONSULTA_LOTE_ESTORNO_CREDITO = "br/com/ralronex/tributos/repository/integracaocontabil/consulta-lote-estorno-credito.sql";
    private static final String CONSULTA_ITENS_AGRUPADOS = "br/com/ralronex/tributos/repository/integracaocontabil/consulta-itens-agrupados.sql";

    /**
     * Injected through the constructor and shared by every query.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public LoteItemIntegracaoContabilRepositoryImpl(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<LoteItemPagamentoIntegracaoContabilDTO> findItensLotePagamento(Long entidade, Long exercicio, Long lote) {
        // Binds entity, fiscal year and batch number; no match yields an empty list.
        final String sql = readResourceAsString(CONSULTA_LOTE_PAGAMENTO);
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("entidade", entidade);
        params.addValue("exercicio", exercicio);
        params.addValue("lote", lote);
        return namedParameterJdbcTemplate.query(sql, params, new RalronexBeanPropertyRowMapper<>(LoteItemPagamentoIntegracaoContabilDTO.class));
    }

    @Override
    public List<LoteItemIntegracaoContabilAgrupadoDTO> findItensAgrupados(Long idLote) {
        // Binds the batch id as idLote; each returned row is one grouped item.
        final String sql = readResourceAsString(CONSULTA_ITENS_AGRUPADOS);
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("idLote", idLote);
        return  namedParameterJdbcTemplate.query(sql, params, new RalronexBeanPropertyRowMapper<>(LoteItemIntegracaoContabilAgrupadoDTO.class));
    }

    @Override
    public List<LoteItemPagamentoIntegracaoContabilDTO> findItensEstornoPagamento(LocalDate dataEstorno) {
        final String sql = readResourceAsString(CONSULTA_LOTE_ESTORNO);
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Date.valueOf turns the LocalDate into java.sql.Date, and a null date throws
        // NullPointerException before any SQL runs.
        params.addValue("dataParam", Date.valueOf(dataEstorno));
        // The fiscal year comes from the date itself: an estorno on 2024-03-15 binds exercicio
        // 2024, bound as an int.
        params.addValue("exercicio", dataEstorno.getYear());
        return namedParameterJdbcTemplate.query(sql, params, new RalronexBeanPropertyRowMapper<>(LoteItemPagamentoIntegracaoContabilDTO.class));
    }

    @Override
    public List<LoteItemPagamentoIntegracaoContabilDTO> findItensReabilitacaoPagamento(LocalDate dataReabilitacao) {
        final String sql = readResourceAsString(CONSULTA_LOTE_REABILITACAO);
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Bound as dataReabilitacao, not dataParam, so it matches the parameter name in the
        // reabilitação SQL file.
        params.addValue("dataReabilitacao", Date.valueOf(dataReabilitacao));
        params.addValue("exercicio", dataReabilitacao.getYear());
        return namedParameterJdbcTemplate.query(sql, params, new RalronexBeanPropertyRowMapper<>(LoteItemPagamentoIntegracaoContabilDTO.class));
    }

    @Override public List<LoteItemPagamentoIntegracaoContabilDTO> findItensEstornoCredito(LocalDate dataEstorno) {

        final String sql = readResourceAsString(CONSULTA_LOTE_ESTORNO_CREDITO);
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Bound as dataEstorno here, unlike the dataParam name used for payment estornos, because
        // each SQL file uses its own name.
        params.addValue("dataEstorno", Date.valueOf(dataEstorno));
        params.addValue("exercicio", dataEstorno.getYear());
        return namedParameterJdbcTemplate.query(sql, params, new RalronexBeanPropertyRowMapper<>(LoteItemPagamentoIntegracaoContabilDTO.class));
    }
}
