/*
 * Pages carnê rows with plain JDBC. It loads an SQL template from the classpath and inserts the
 * filter text built by the DTO. It then runs a count over the filtered query, appends the sort and
 * pagination for the requested page, and maps the rows to CarneRowDTO.
 */
package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.CarneRowDTO;
import br.com.ralronex.tributos.dto.FiltroConsultaCarneDTO;
import br.com.ralronex.tributos.util.SqlUtils;

import java.sql.Types;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ConsultaCarneRepository {

	/**
	 * Classpath SQL template. Its %s placeholder receives the filter string from
	 * FiltroConsultaCarneDTO.buildFiltro().
	 */
	private static final String CONSULTA_CARNE = "br/com/ralronex/tributos/repository/find-carnes.sql";

	private final NamedParameterJdbcTemplate jdbcTemplate;

	/**
	 * Only entidade is bound as a named parameter here. The count runs on the filtered SQL before
	 * the sort is appended, so ordering does not affect the total. A null count becomes 0 for the
	 * PageImpl.
	 */
	public Page<CarneRowDTO> consultaCarne(FiltroConsultaCarneDTO dto, Pageable pageable) {
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("entidade", dto.getEntidade(), Types.NUMERIC);
		String finalSort = SqlUtils.getFinalSort(pageable);
		String sql = String.format(FileUtils.readResourceAsString(CONSULTA_CARNE), dto.buildFiltro());
		String sqlContagem = String.format("select count(*) as total from (%s) count_query", sql);
		Long numeroTotal = jdbcTemplate.queryForObject(sqlContagem, parameters, (rs, rowNum) -> rs.getLong("total"));
		String sqlComPaginacao = SqlUtils.withPagination(sql.concat(finalSort), pageable, jdbcTemplate.getJdbcTemplate().getDataSource());
		List<CarneRowDTO> pagedRows = jdbcTemplate.query(sqlComPaginacao, parameters, new RalronexBeanPropertyRowMapper<>(CarneRowDTO.class));
		return new PageImpl<>(pagedRows, pageable, Optional.ofNullable(numeroTotal).orElse(0L));
	}
}
