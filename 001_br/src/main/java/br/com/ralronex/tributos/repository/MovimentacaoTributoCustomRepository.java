/*
 * Runs SQL templates read from classpath resources through NamedParameterJdbcTemplate to list tax
 * movement rows, grouped summaries and a grand total for a movement type and date range. Each
 * method reads the template at pathSql and fills its %s placeholders with String.format, using the
 * filter built by params.montaFiltro() and, for summaries, the label columns and a group by. All
 * three methods bind the same three named parameters. The paged methods count the full result by
 * wrapping the SQL in a subquery, and only then append sorting and pagination. Each template must
 * hold at least as many placeholders as its method fills: one for findMovimentacoes, two for the
 * others.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.MovimentacaoTributoDTO;
import br.com.ralronex.tributos.dto.ResumoMovimentacaoTributoDTO;
import br.com.ralronex.tributos.dto.TotalResumoMovimentacaoTributoDTO;
import br.com.ralronex.tributos.params.MovimentacaoTributoParams;
import br.com.ralronex.tributos.util.AmbienteUtils;
import br.com.ralronex.tributos.util.SqlUtils;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class MovimentacaoTributoCustomRepository {

	/**
	 * Label columns built as "code-description" for the summary select. getResumos groups by these
	 * same expressions, so any change here must also be made in its group by; getTotalResumo puts
	 * an empty string in this slot.
	 */
	private static final String CAMPOS = 
		  " classtipo.classificacaoreceitatipo || '-' || classtipo.descricao as classificacaotributo, \n" 
		+ " md.motivodesconto || '-' || md.descricao as justificativa, \n"
		+ " cgt.numeroato || '/' || cgt.anoato || '-' || cgt.descricao as fundamentacao, \n"
		+ " tipoded.tipotce || '-' || tipoded.descricao as tpdeducao, \n";

	private final NamedParameterJdbcTemplate jdbcTemplate;
	private final ConfigurableEnvironment configurableEnvironment;

	public Page<MovimentacaoTributoDTO> findMovimentacoes(MovimentacaoTributoParams params, Pageable pageable, String pathSql) {
		MapSqlParameterSource parameters = getMapSqlParameterSource(params);

		// The filter text is spliced into the SQL, so any named parameter it uses must be one of
		// those bound in getMapSqlParameterSource.
		String sql = String.format(FileUtils.readResourceAsString(pathSql), params.montaFiltro());
		// Counted before sort and pagination are appended, so the total covers every matching row
		// and not just the current page.
		Long numeroTotal = getTotal(sql, parameters);

		String sqlComPaginacao = getSqlComPaginacao(pageable, sql);

		List<MovimentacaoTributoDTO> pagedRows = this.jdbcTemplate.query(sqlComPaginacao, parameters, new RalronexBeanPropertyRowMapper<>(MovimentacaoTributoDTO.class));
		// A null count becomes zero.
		return new PageImpl<>(pagedRows, pageable, Optional.ofNullable(numeroTotal).orElse(0L));
	}

	public Page<ResumoMovimentacaoTributoDTO> getResumos(MovimentacaoTributoParams params, Pageable pageable, String pathSql) {
		MapSqlParameterSource parameters = getMapSqlParameterSource(params);
		String groupBy = " group by \n" 
				+ " classtipo.classificacaoreceitatipo || '-' || classtipo.descricao, \n" 
				+ " md.motivodesconto || '-' || md.descricao, \n"
				+ " cgt.numeroato || '/' || cgt.anoato || '-' || cgt.descricao, \n"
				+ " tipoded.tipotce || '-' || tipoded.descricao";
		
		// In the "test" environment the group by uses column positions 1 to 4, which relies on the
		// template putting the CAMPOS expressions first in the select.
		if (AmbienteUtils.getAmbiente(configurableEnvironment).equals("test")) {
			groupBy = " group by 1, 2, 3, 4";
		}

		// The group by is appended to the filter in the same placeholder, so it lands right after
		// the WHERE conditions.
		String sql = String.format(FileUtils.readResourceAsString(pathSql), CAMPOS, params.montaFiltro().concat(groupBy));
		Long numeroTotal = getTotal(sql, parameters);

		String sqlComPaginacao = getSqlComPaginacao(pageable, sql);

		List<ResumoMovimentacaoTributoDTO> pagedRows = this.jdbcTemplate.query(sqlComPaginacao, parameters, new RalronexBeanPropertyRowMapper<>(ResumoMovimentacaoTributoDTO.class));
		return new PageImpl<>(pagedRows, pageable, Optional.ofNullable(numeroTotal).orElse(0L));
	}
	
	public TotalResumoMovimentacaoTributoDTO getTotalResumo(MovimentacaoTributoParams params,  String pathSql) {
		MapSqlParameterSource parameters = getMapSqlParameterSource(params);

		// An empty string takes the place of CAMPOS, leaving only the aggregate column valortotal;
		// queryForObject throws if the query returns no row or more than one.
		String sql = String.format(FileUtils.readResourceAsString(pathSql), "", params.montaFiltro());

		BigDecimal total = this.jdbcTemplate.queryForObject(sql, parameters, (rs, rowNum) -> rs.getBigDecimal("valortotal"));

		return new TotalResumoMovimentacaoTributoDTO(Optional.ofNullable(total).orElse(BigDecimal.ZERO));
	}

	/**
	 * The sort from the pageable is appended before SqlUtils adds pagination, and the DataSource
	 * is passed along with the pageable.
	 */
	private String getSqlComPaginacao(Pageable pageable, String sql) {
		String finalSort = SqlUtils.getFinalSort(pageable);
		return SqlUtils.withPagination(sql.concat(finalSort), pageable, jdbcTemplate.getJdbcTemplate().getDataSource());
	}

	private Long getTotal(String sql, MapSqlParameterSource parameters) {
		// Wrapping the query as a derived table lets the count work with a group by: for summaries
		// it counts groups, so 10 movements falling into 3 groups give a total of 3.
		String sqlContagem = String.format("select count(*) as total from (%s) count_query", sql);
		return this.jdbcTemplate.queryForObject(sqlContagem, parameters, (rs, rowNum) -> rs.getLong("total"));
	}

	private MapSqlParameterSource getMapSqlParameterSource(MovimentacaoTributoParams params) {
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		// Movement type and both dates must be non-null, or these calls throw
		// NullPointerException.
		parameters.addValue("tipoMovimento", params.getTipoMovimentacaoTributo().getCodigo());
		// Both dates become midnight in the JVM default zone, so the final date is also at the
		// start of its day; whether that day is included depends on how the filter compares it.
		parameters.addValue("dataInicial", Date.from(params.getDataInicial().atStartOfDay(ZoneId.systemDefault()).toInstant()));
		parameters.addValue("dataFinal", Date.from(params.getDataFinal().atStartOfDay(ZoneId.systemDefault()).toInstant()));
		return parameters;
	}
}
