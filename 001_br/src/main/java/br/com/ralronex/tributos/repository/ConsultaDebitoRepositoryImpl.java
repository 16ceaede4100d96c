/*
 * Builds debt-consultation results for one idConsulta from classpath SQL templates. The summary
 * and grouped listings share one template with three %s slots for the select, GROUP BY and ORDER
 * BY fragments, which are chosen by the grouping type. The DETALHADO grouping uses its own file
 * instead. Listings are counted over the full query, then paginated for the data source in use and
 * mapped with RalronexBeanPropertyRowMapper.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.domain.ConsultaDebitoTipoAgrupamento;
import br.com.ralronex.tributos.dto.ConsultaDebitoItemDTO;
import br.com.ralronex.tributos.dto.ConsultaDebitoValoresDTO;
import br.com.ralronex.tributos.util.SqlUtils;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class ConsultaDebitoRepositoryImpl implements ConsultaDebitoCustomRepository {

	private static final String SQL_CONSULTA_DEBITO = "br/com/ralronex/tributos/repository/find-consulta-debito.sql";
	private static final String SQL_CONSULTA_DEBITO_DETALHADO = "br/com/ralronex/tributos/repository/find-consulta-debito-detalhado.sql";

	/**
	 * Name of the single named parameter bound in both queries.
	 */
	private static final String ID_CONSULTA = "idConsulta";

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	public ConsultaDebitoRepositoryImpl(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
	}

	@Override
	public ConsultaDebitoValoresDTO getResumo(Long idConsulta) {
		MapSqlParameterSource parameterSource = new MapSqlParameterSource();
		parameterSource.addValue(ID_CONSULTA, idConsulta);

		String sql = String.format(FileUtils.readResourceAsString(SQL_CONSULTA_DEBITO), "", "", "");
		return namedParameterJdbcTemplate.queryForObject(sql, parameterSource, new RalronexBeanPropertyRowMapper<>(ConsultaDebitoValoresDTO.class));
	}

	@Override
	public Page<ConsultaDebitoItemDTO> findDebitos(Long idConsulta, String tipoAgrupamento, Pageable pageable) {
		MapSqlParameterSource parameterSource = new MapSqlParameterSource();
		parameterSource.addValue(ID_CONSULTA, idConsulta);

		String query;
		if (isAgrupamentoDetalhado(tipoAgrupamento)) {
			query = FileUtils.readResourceAsString(SQL_CONSULTA_DEBITO_DETALHADO);
		} else {
			query = String.format(FileUtils.readResourceAsString(SQL_CONSULTA_DEBITO),
				getSelectFields(tipoAgrupamento),
				getGroupByFields(tipoAgrupamento),
				getOrderByFields(tipoAgrupamento));
		}

		// The count wraps the unpaginated query, so the total covers every grouped row, not just
		// the current page.
		String queryCount = String.format("select count(*) as total from (%s) queryCount", query);
		Long sqlCount = namedParameterJdbcTemplate.queryForObject(queryCount, parameterSource, (rs, rowNum) -> rs.getLong("total"));
		String pagedQuery = SqlUtils.withPagination(query, pageable, namedParameterJdbcTemplate.getJdbcTemplate().getDataSource());
		List<ConsultaDebitoItemDTO> pagedContent = namedParameterJdbcTemplate.query(pagedQuery, parameterSource, new RalronexBeanPropertyRowMapper<>(ConsultaDebitoItemDTO.class));
		return new PageImpl<>(pagedContent, pageable, sqlCount);
	}

	private boolean isAgrupamentoDetalhado(String tipoAgrupamento) {
		// Converts the raw string through ConsultaDebitoTipoAgrupamento.fromValue and compares it
		// with DETALHADO.
		return ConsultaDebitoTipoAgrupamento.DETALHADO.equals(ConsultaDebitoTipoAgrupamento.fromValue(tipoAgrupamento));
	}

	private String getSelectFields(String tipoAgrupamento) {
		// Each fragment ends with a comma, so it is placed ahead of further select items in the
		// template. The columns match the GROUP BY of the same grouping below. Any other grouping
		// type adds no columns.
		switch (ConsultaDebitoTipoAgrupamento.fromValue(tipoAgrupamento)) {
			case CADASTRO:
				return "consultadebitoitem.tipocadastro, \n"
					+ "consultadebitoitem.cadastrogeral, \n"
					+ "consultadebitoitem.pessoa, \n"
					+ "pessoa.nome, ";
			case CONTRIBUINTE:
				return "consultadebitoitem.pessoa, \n"
					+ "pessoa.nome, ";
			case ANO_DIVIDA:
				return "consultadebitoitem.exercicio, \n"
					+ "consultadebitoitem.divida, \n"
					+ "divida.descricao as descricaoDivida, ";
			case SITUACAO_LEGAL_TIPO_TRIBUTO:
				return "consultadebitoitem.tipotributo, \n"
					+ "tipoTributo.descricao as descricaoTipoTributo, \n"
					+ "consultadebitoitem.situacaolegal, ";
			case SALDO_ANALITICO_CONTRIBUINTE_PRIMEIRA_CARGA:
				return "consultadebitoitem.pessoa, \n"
					+ "pessoa.nome, \n"
					+ "pessoa.cnpj_cpf as cpfCnpj, ";
			default:
				return "";
		}
	}

	private String getGroupByFields(String tipoAgrupamento) {
		// Lists the non-aggregated columns chosen in getSelectFields for the same grouping, so the
		// grouped query stays valid. SITUACAO_LEGAL_TIPO_TRIBUTO lists the same three columns in a
		// different order. The default empty string means no grouping.
		switch (ConsultaDebitoTipoAgrupamento.fromValue(tipoAgrupamento)) {
			case CADASTRO:
				return "GROUP BY  consultadebitoitem.tipocadastro, \n"
					+ "consultadebitoitem.cadastrogeral, \n"
					+ "consultadebitoitem.pessoa, \n"
					+ "pessoa.nome ";
			case CONTRIBUINTE:
				return "GROUP BY consultadebitoitem.pessoa, \n"
					+ "pessoa.nome ";
			case ANO_DIVIDA:
				return "GROUP BY consultadebitoitem.exercicio, \n"
					+ "consultadebitoitem.divida, \n"
					+ "divida.descricao ";
			case SITUACAO_LEGAL_TIPO_TRIBUTO:
				return "GROUP BY consultadebitoitem.situacaolegal, \n"
					+ "tipoTributo.descricao, \n"
					+ "consultadebitoitem.tipotributo ";
			case SALDO_ANALITICO_CONTRIBUINTE_PRIMEIRA_CARGA:
				return "GROUP BY consultadebitoitem.pessoa, \n"
					+ "pessoa.nome, \n"
					+ "pessoa.cnpj_cpf ";
			default:
				return "";
		}
	}

	private String getOrderByFields(String tipoAgrupamento) {
		// Reuses the grouping columns as the sort. Example: CONTRIBUINTE gives "ORDER BY
		// consultadebitoitem.pessoa, pessoa.nome ". An empty grouping stays empty, leaving the
		// rows unordered.
		return getGroupByFields(tipoAgrupamento).replace("GROUP BY", "ORDER BY");
	}
}
