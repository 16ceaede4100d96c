/*
 * Builds and runs three debt-installment queries with Spring's NamedParameterJdbcTemplate, and
 * maps each row to a DTO by bean property name. Each query method reads its SQL text from a
 * classpath resource and binds the entity, registration type and legal-situation list. It then
 * passes the SQL through addFilterDebitoMultiValue, which fills the $[SELECTS] and $[FILTROS]
 * placeholders from the filter fields. Parameters are created before that call because the helper
 * may add its own receitaFiltro value to the same parameter source.
 */
package br.com.ralronex.tributos.repository.impl;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.CancelamentoDebitoTributoDTO;
import br.com.ralronex.tributos.dto.TributoDTO;
import br.com.ralronex.tributos.params.DebitoFilterParams;
import br.com.ralronex.tributos.params.DebitoTributoPorcentagemParams;
import br.com.ralronex.tributos.repository.DebitoParcelaTributoCustomRepository;
import br.com.ralronex.tributos.util.MultiValueFilter;

import java.sql.Types;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DebitoParcelaTributoRepositoryImpl implements DebitoParcelaTributoCustomRepository {

	private static final String TIPO_CADASTRO = "tipoCadastro";
	private static final String ENTIDADE = "entidade";
	/**
	 * Holds the same text as SITUACOES_LEGAIS, so either constant binds the single
	 * :situacoesLegais parameter in the SQL.
	 */
	private static final String SITUACOES_LEGAL = "situacoesLegais";
	private static final String TRIBUTO = "tributo";
	private static final String PERCENTUAL = "percentual";
	private static final String SITUACOES_LEGAIS = "situacoesLegais";
	private static final String RECEITA_FILTRO = "receitaFiltro";
	
	/**
	 * Classpath locations of the SQL templates. Each template is read again on every call.
	 */
	private static final String SQL_PARCELAS_CANCELAMENTO = "br/com/ralronex/tributos/repository/find-parcelas-cancelamento.sql";
	private static final String SQL_TRIBUTOS_DESCRICAO = "br/com/ralronex/tributos/repository/findTributoDescricao.sql";
	private static final String SQL_PARCELA_TRIBUTO_CANCELAMENTO = "br/com/ralronex/tributos/repository/find-parcelas-tributo-cancelamento.sql";

	private static final String AND = " AND ";

	private final NamedParameterJdbcTemplate jdbcTemplate;

	public DebitoParcelaTributoRepositoryImpl(NamedParameterJdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public List<TributoDTO> findDebitoDescricao(DebitoFilterParams params,
			List<Integer> situacoesLegais) {
		String sql = FileUtils.readResourceAsString(SQL_TRIBUTOS_DESCRICAO);

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue(ENTIDADE, params.getEntidade());
		parameters.addValue(TIPO_CADASTRO, params.getTipoCadastro());
		parameters.addValue(SITUACOES_LEGAL, situacoesLegais);

		// Runs after the base parameters are set, because the helper can add receitaFiltro to the
		// same source before the query executes.
		sql = this.addFilterDebitoMultiValue(params, sql, parameters);

		return jdbcTemplate.query(sql,
				parameters, new RalronexBeanPropertyRowMapper<>(TributoDTO.class));
	}
	
	@Override
	public List<CancelamentoDebitoTributoDTO> findByDebitoAndAberto(DebitoFilterParams debito, List<Integer> situacoesLegal) {
		String sql = FileUtils.readResourceAsString(SQL_PARCELAS_CANCELAMENTO);

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue(ENTIDADE, debito.getEntidade());
		parameters.addValue(TIPO_CADASTRO, debito.getTipoCadastro());
		parameters.addValue(SITUACOES_LEGAIS, situacoesLegal);

		sql = this.addFilterDebitoMultiValue(debito, sql, parameters);

		return jdbcTemplate.query(sql, parameters,
				new RalronexBeanPropertyRowMapper<>(CancelamentoDebitoTributoDTO.class));
	}

	/**
	 * Returns the template with extra columns and AND conditions built only from the non-blank
	 * filter fields. If every field is blank, both placeholders become empty strings and the base
	 * query runs unchanged.
	 */
	private String addFilterDebitoMultiValue(DebitoFilterParams debito, String sql, MapSqlParameterSource parameters) {
		StringBuilder selects = new StringBuilder();
		StringBuilder filtros = new StringBuilder();

		// Exercicio and cadastroGeral only narrow the rows and add no output column.
		if (StringUtils.isNotBlank(debito.getExercicio())) {
			filtros.append(AND);
			filtros.append(MultiValueFilter.generateFilters(debito.getExercicio(), "dpr.EXERCICIO"));
		}

		if (StringUtils.isNotBlank(debito.getCadastroGeral())) {
			filtros.append(AND);
			filtros.append(MultiValueFilter.generateFilters(debito.getCadastroGeral(), "dpr.CADASTROGERAL"));
		}

		// Divida, subDivida and parcela each add a column as well as a condition. For example,
		// divida and parcela together yield selects " dpr.guiarecolhimento as divida,
		// dpr.parcela, ". Every column fragment ends with a comma, so more columns must follow
		// $[SELECTS] in the template.
		if (StringUtils.isNotBlank(debito.getDivida())) {
			selects.append(" dpr.guiarecolhimento as divida, ");
			filtros.append(AND);
			filtros.append(MultiValueFilter.generateFilters(debito.getDivida(), "dpr.GUIARECOLHIMENTO"));
		}

		if (StringUtils.isNotBlank(debito.getSubDivida())) {
			selects.append(" dpr.subdivida, ");
			filtros.append(AND);
			filtros.append(MultiValueFilter.generateFilters(debito.getSubDivida(), "dpr.SUBDIVIDA"));
		}

		if (StringUtils.isNotBlank(debito.getParcela())) {
			selects.append(" dpr.parcela, ");
			filtros.append(AND);
			filtros.append(MultiValueFilter.generateFilters(debito.getParcela(), "dpr.PARCELA"));
		}

		// Tributo is bound as a named parameter instead of going through MultiValueFilter. It is
		// upper-cased first, so a value of "iptu" matches a receita stored as "IPTU".
		if (StringUtils.isNotBlank(debito.getTributo())) {
			filtros.append(AND);
			filtros.append(" dpr.receita = :" + RECEITA_FILTRO);
			parameters.addValue(RECEITA_FILTRO, debito.getTributo().toUpperCase());
		}

		// Each condition begins with " AND ", so $[FILTROS] must follow an existing WHERE
		// condition in the template.
		return sql.replace("$[SELECTS]", selects.toString()).replace("$[FILTROS]", filtros.toString());
	}

	@Override
	public List<CancelamentoDebitoTributoDTO> findDebitoParcelaTributoCancelamento(
			DebitoFilterParams debitoFilterParams, DebitoTributoPorcentagemParams tributos,
			List<Integer> situacoesLegais) {
		String sql = FileUtils.readResourceAsString(SQL_PARCELA_TRIBUTO_CANCELAMENTO);

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue(ENTIDADE, debitoFilterParams.getEntidade());
		parameters.addValue(TIPO_CADASTRO, debitoFilterParams.getTipoCadastro());
		parameters.addValue(TRIBUTO, tributos.getTributo());
		// Passing Types.DECIMAL gives the JDBC driver an explicit SQL type for the percentage,
		// including when the value is null.
		parameters.addValue(PERCENTUAL, tributos.getPorcentagem(), Types.DECIMAL);
		parameters.addValue(SITUACOES_LEGAIS, situacoesLegais);
	
		sql = this.addFilterDebitoMultiValue(debitoFilterParams, sql, parameters);
		
		return jdbcTemplate.query(sql, parameters,
				new RalronexBeanPropertyRowMapper<>(CancelamentoDebitoTributoDTO.class));
	}
}
