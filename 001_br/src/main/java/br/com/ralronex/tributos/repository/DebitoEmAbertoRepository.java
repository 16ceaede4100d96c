/*
 * Runs plain SQL queries for open debts, debt statements and negotiated-payment debts through a
 * NamedParameterJdbcTemplate. Each query method reads its SQL text from a classpath resource and
 * splices in a WHERE fragment, given either by the caller or built by a filter object. It then
 * binds named parameters and maps rows to DTOs, by bean properties or, for open debts, by a
 * dedicated row mapper. The two statement queries share one SQL resource and differ in how the
 * filter and the FILTROTODOSCADASTROS placeholder are filled. Only getParameterSource takes the
 * current date from ContextService; findDebitosPorContribuinte uses the server clock.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.calculo.repository.DebitoEmAbertoDTORowMapper;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.dto.DebitoEmAbertoDTO;
import br.com.ralronex.tributos.dto.DebitoPagamentoNegociadoDTO;
import br.com.ralronex.tributos.dto.ExtratoDebitoDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaDebitoPagamentoNegociado;
import br.com.ralronex.tributos.dto.FiltroDebitoPorContribuinteDTO;
import br.com.ralronex.tributos.dto.FiltroExtratoDebitoDTO;
import br.com.ralronex.tributos.service.ContextService;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class DebitoEmAbertoRepository {

    private static final String SQL_DEBITOS =
            "br/com/ralronex/tributos/repository/find-debito-aberto.sql";

    private static final String SQL_EXTRATO_DEBITOS =
            "br/com/ralronex/tributos/repository/extrato-debito-contribuinte.sql";

    private static final String FIND_DEBITO_SUPERBOLETO =
            "br/com/ralronex/tributos/repository/find-debitos-por-contribuinte.sql";

    private static final String FIND_DEBITO_PAGAMENTO_NEGOCIADO = "br/com/ralronex/tributos/repository/find-debitos-de-pagamento-negociado.sql";

    private final NamedParameterJdbcTemplate jdbcTemplate;

    private final ContextService contextService;

    /**
     * Builds the contributor debt query by textually replacing ":Filtro" with the filter's own
     * fragment before any named parameters are bound. The due-date parameters are added only when
     * set, so a fragment that uses :datavencimentoinicial while the date is null fails when the
     * query runs for lack of a value. filtro and padrao must be non-null; formapagamento is bound
     * to padrao.getId_2(). DATAATUAL is LocalDate.now() on the server, not the context date.
     */
    public List<DebitoEmAbertoDTO> findDebitosPorContribuinte(final Long entidade, final Long exercicio, final FormaPagamento padrao,
                                                              final Long idPessoa, final FiltroDebitoPorContribuinteDTO filtro) {
        final String sql = FileUtils.readResourceAsString(FIND_DEBITO_SUPERBOLETO).replace(":Filtro", filtro.buildFilter());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        if (Objects.nonNull(filtro.getDataVencimentoInicial())) parameters.addValue("datavencimentoinicial", filtro.getDataVencimentoInicial());
        if (Objects.nonNull(filtro.getDataVencimentoFinal())) parameters.addValue("datavencimentofinal", filtro.getDataVencimentoFinal());
        parameters.addValue("DATAATUAL", LocalDate.now());
        parameters.addValue("Exercicio", exercicio);
        parameters.addValue("idPessoa", idPessoa);
        parameters.addValue("Entidade", entidade);
        parameters.addValue("formapagamento", padrao.getId_2());
        return jdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper<>(DebitoEmAbertoDTO.class));
    }


    /**
     * Appends the caller's fragment as " and ( filtro ) ", so the resource SQL must end in a WHERE
     * clause that can take another AND condition. No parameters are bound, so the fragment must
     * carry literal values. The Boolean flag is unboxed, so null throws NullPointerException; when
     * it is true, only rows with CONSTITUIDO = 'S' are returned.
     */
    public List<DebitoEmAbertoDTO> loadDebitoEmAberto(String filtro, Boolean geraBoletoSomenteConstituidos) {

        StringBuilder sql = new StringBuilder(FileUtils.readResourceAsString(SQL_DEBITOS)).append(" and ( ").append(filtro).append(" ) ");

        if (geraBoletoSomenteConstituidos) {
            sql.append(" and TRIBDEBITO.CONSTITUIDO = 'S'");
        }

        return jdbcTemplate.query(sql.toString(), new DebitoEmAbertoDTORowMapper());
    }

    /**
     * Appends the fragment with no parentheses and then replaces the placeholder with a constant
     * 0, so a placeholder inside the fragment is replaced as well. The parameter source is empty,
     * so the fragment cannot use named parameters.
     */
    public List<ExtratoDebitoDTO> loadExtratoDebitosByFilter(String filtro) {
        String sql = FileUtils.readResourceAsString(SQL_EXTRATO_DEBITOS);
        sql += filtro;
        return jdbcTemplate.query(
                sql.replace("$[FILTROTODOSCADASTROS]", "0 as FILTROTODOSCADASTROS"),
                new MapSqlParameterSource(),
                new RalronexBeanPropertyRowMapper<>(ExtratoDebitoDTO.class)
        );
    }

    /**
     * Sets the flag on the caller's filter object before buildFilter runs, and the caller sees
     * that change afterwards. getTodosCadastros is unboxed: true gives "1 as FILTROTODOSCADASTROS"
     * and false gives 0. The built fragment is wrapped in parentheses, and rows are ordered by
     * debt id and then installment number.
     */
    public List<ExtratoDebitoDTO> loadExtratoDebitosByFiltro(FiltroExtratoDebitoDTO filtro, Boolean visualizaDebitosNaoConstituidos) {
        filtro.setVisualizaDebitosNaoConstituidos(visualizaDebitosNaoConstituidos);
        final String sql = FileUtils.readResourceAsString(SQL_EXTRATO_DEBITOS).replace("$[FILTROTODOSCADASTROS]",
                filtro.getTodosCadastros() ? "1 as FILTROTODOSCADASTROS" : "0 as FILTROTODOSCADASTROS") + " ( " + filtro.buildFilter() + " )  ORDER BY " +
                "TD.IDDEBITO, TDP.PARCELA ";

        return jdbcTemplate.query(sql, getParameterSource(filtro), new RalronexBeanPropertyRowMapper<>(ExtratoDebitoDTO.class));
    }

    /**
     * Replaces ":Filtros" with the generated WHERE clause. Both due dates are always bound, even
     * when null, so the clause can reference them either way.
     */
    public List<DebitoPagamentoNegociadoDTO> loadDebitosPagamentoNegociado(final FiltroConsultaDebitoPagamentoNegociado filtro,
                                                                           final Long entidadePrincipal) {
        String sql = FileUtils.readResourceAsString(FIND_DEBITO_PAGAMENTO_NEGOCIADO);
        sql = sql.replace(":Filtros", filtro.generateWhereClause());
        MapSqlParameterSource parameter = new MapSqlParameterSource();
        parameter.addValue("ENTIDADEPRINCIPAL", entidadePrincipal);
        parameter.addValue("DATAVENCIMENTOINICIAL", filtro.getDataVencimentoInicial());
        parameter.addValue("DATAVENCIMENTOFINAL", filtro.getDataVencimentoFinal());
        return jdbcTemplate.query(sql, parameter, new RalronexBeanPropertyRowMapper<>(DebitoPagamentoNegociadoDTO.class));
    }


    /**
     * DATAATUAL comes from the context date converted with java.sql.Date.valueOf, which throws if
     * that date is null. Each launch-date and due-date bound is added only when non-null, which
     * matches a filter fragment that mentions only the dates that are set.
     */
    private MapSqlParameterSource getParameterSource(FiltroExtratoDebitoDTO filtro) {
        final MapSqlParameterSource params = new MapSqlParameterSource();

        params.addValue("DATAATUAL", Date.valueOf(contextService.getDataAtual()));

        if (Objects.nonNull(filtro.getDataLancamentoInicial())) {
            params.addValue("DATALANCAMENTOINICIAL", filtro.getDataLancamentoInicial());

        }

        if (Objects.nonNull(filtro.getDataLancamentoFinal())) {
            params.addValue("DATALANCAMENTOFINAL", filtro.getDataLancamentoFinal());
        }

        if (Objects.nonNull(filtro.getDataVencimentoInicial())) {
            params.addValue("DATAVENCIMENTOINICIAL", filtro.getDataVencimentoInicial());
        }

        if (Objects.nonNull(filtro.getDataVencimentoFinal())) {
            params.addValue("DATAVENCIMENTOFINAL", filtro.getDataVencimentoFinal());
        }

        return params;
    }

}
