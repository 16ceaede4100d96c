/*
 * Runs the per-tribute collection summary: it loads an SQL resource, puts the filter's
 * where-clause text in place of the ":FILTRO" marker, binds the start and end dates, and maps each
 * row to ArrecadacaoPorTributoValoresDTO.
 */
package br.com.ralronex.tributos.repository.integracaocontabil;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.FiltroArrecadacaoPorTributoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.ArrecadacaoPorTributoValoresDTO;

import java.sql.Date;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@SuppressWarnings({"rawtypes", "unchecked" })
@Repository
public class ArrecadacaoPorTributoRepository {
	
	private static final String SQL_RESUMO_POR_TRIBUTO = "br/com/ralronex/tributos/repository/integracaocontabil/consulta-resumo-arrecadacao-por-tributo.sql";
	
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	public ArrecadacaoPorTributoRepository(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
	}
	
	public List<ArrecadacaoPorTributoValoresDTO> queryArrecadacaoPorTributo(FiltroArrecadacaoPorTributoDTO filtro) {
		StringBuilder sqlBuilder = new StringBuilder();
		
		// The textual replace runs before Spring parses named parameters, so ":FILTRO" is never
		// bound as a parameter, and the inserted clause can itself refer to :dataInicio and
		// :dataFim. Every occurrence of the marker is replaced.
		String sql = FileUtils.readResourceAsString(SQL_RESUMO_POR_TRIBUTO).replace(":FILTRO", filtro.getWhereClausule());
		sqlBuilder.append(sql);
		
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		// Converts the LocalDate bounds to java.sql.Date with explicit DATE types; a null date
		// throws here.
		parameters.addValue("dataInicio", Date.valueOf(filtro.getDataInicio()), Types.DATE);
		parameters.addValue("dataFim", Date.valueOf(filtro.getDataFim()), Types.DATE);
		
		return namedParameterJdbcTemplate.query(sqlBuilder.toString(), parameters, new RalronexBeanPropertyRowMapper(ArrecadacaoPorTributoValoresDTO.class));
	}
}
