/*
 * Builds lot-level collection queries from one SQL template whose four %s slots take, in order,
 * the select list, the filter, the group by and the order by. consulta counts matches by wrapping
 * the full SQL and then fetches one page; consultaParaImpressao fetches every row with only
 * sorting applied; resumo leaves the select, group and order slots blank to get one summary row.
 * Every method binds entidade, dataInicio and dataFim.
 */
package br.com.ralronex.tributos.repository.integracaocontabil;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.integracaocontabil.ArrecadacaoPorLoteDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.FiltroArrecadacaoPorLoteDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.ResumoArrecadacaoPorLoteDTO;
import br.com.ralronex.tributos.util.SqlUtils;

import java.sql.Date;
import java.sql.Types;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@SuppressWarnings({"rawtypes", "unchecked" })
@Repository
public class ArrecadacaoPorLoteRepository {

	// Named-parameter names that the template and filter fragments refer to.
	private static final String ENTIDADE = "entidade";
	private static final String DATA_INICIO = "dataInicio";
	private static final String DATA_FIM = "dataFim";
	private static final String CONSULTA_ARRECADACAO_LOTE = "br/com/ralronex/tributos/repository/integracaocontabil/consulta-arrecadacao-por-lote.sql";

	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	public ArrecadacaoPorLoteRepository(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
	}

	// The argument order must follow the slot order in the template, since String.format fills the
	// slots by position.
	private String generateSql(String sql, String select, String filtro, String group, String order) {
		return String.format(sql, select, filtro, group, order);
	}

	// Lists every non-aggregated column from generateSelect, including lotemanual, which the
	// tipolote case reads.
	private String generateGroupBy() {
		return "group by lote.entidade,\n" + "         lote.exercicio,\n" + "         lote.lote,\n"
				+ "         lote.datamovimento,\n" + "         contabancaria.contabancaria,\n"
				+ "         contabancaria.descricao,\n" + "         convenio.convenio,\n"
				+ "         convenio.descricao,\n" + "         lote.lotemanual";
	}

	// The list ends with a trailing comma, so the template must place its aggregate columns right
	// after this slot. tipolote is MANUAL only for 'S'; any other value, including null, gives
	// BANCARIO.
	private String generateSelect() {
		return "lote.entidade,\n" + "       lote.exercicio,\n" + "       lote.lote,\n"
				+ "       lote.datamovimento,\n" + "       contabancaria.contabancaria,\n"
				+ "       contabancaria.descricao descricaoConta,\n" + "       convenio.convenio,\n"
				+ "       convenio.descricao descricaoconvenio,\n" + "       case\n"
				+ "         when lote.lotemanual = 'S' then\n" + "           'MANUAL'\n" + "         else\n"
				+ "           'BANCARIO'\n" + "       end tipolote,\n" + "       ";
	}

	// Consulta sem paginação, usada na impressão
	public List<ArrecadacaoPorLoteDTO> consultaParaImpressao(FiltroArrecadacaoPorLoteDTO filtro, Long entidade, Pageable pageable) {
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		// Date.valueOf throws if either filter date is null.
		parameters.addValue(ENTIDADE, entidade, Types.NUMERIC);
		parameters.addValue(DATA_INICIO, Date.valueOf(filtro.getDataInicio()), Types.DATE);
		parameters.addValue(DATA_FIM, Date.valueOf(filtro.getDataFim()), Types.DATE);

		// Spring's Sort prints as "lote: DESC", which becomes "lote DESC" here; an unsorted Sort
		// prints "UNSORTED", which becomes empty and adds no ORDER BY.
		String pageableSort = pageable.getSort().toString().replace(":", "").replaceAll("(?i)unsorted", "");
		String finalSort = "";
		// a ordenação vai direto para o SQL; aceita apenas nomes de coluna e direções
		if (!pageableSort.isEmpty() && pageableSort.matches("[\\w., ]+")) {
			finalSort = finalSort.concat(" ORDER BY " + pageableSort);
		}

		String sql = generateSql(FileUtils.readResourceAsString(CONSULTA_ARRECADACAO_LOTE), generateSelect(), filtro.buildFiltro(), generateGroupBy(), finalSort);
		return namedParameterJdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper(ArrecadacaoPorLoteDTO.class));
	}

	public Page<ArrecadacaoPorLoteDTO> consulta(FiltroArrecadacaoPorLoteDTO filtro, Long entidade, Pageable pageable) {
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue(ENTIDADE, entidade, Types.NUMERIC);
		parameters.addValue(DATA_INICIO, Date.valueOf(filtro.getDataInicio()), Types.DATE);
		parameters.addValue(DATA_FIM, Date.valueOf(filtro.getDataFim()), Types.DATE);
		
		String pageableSort = pageable.getSort().toString().replace(":", "").replaceAll("(?i)unsorted", "");
		String finalSort = "";
		// a ordenação vai direto para o SQL; aceita apenas nomes de coluna e direções
		if(!pageableSort.isEmpty() && pageableSort.matches("[\\w., ]+")) {
			finalSort = finalSort.concat(" ORDER BY " + pageableSort);
		}
		String sql = generateSql(FileUtils.readResourceAsString(CONSULTA_ARRECADACAO_LOTE), generateSelect(), filtro.buildFiltro(), generateGroupBy(), finalSort);
		
		// Wraps the whole SQL, including any ORDER BY, as a subquery so the total matches the
		// unpaged result.
		String sqlContagem = String.format("select count(*) as total from (%s) count_query", sql);
		Long numeroTotal = namedParameterJdbcTemplate.queryForObject(sqlContagem, parameters, (rs, rowNum) -> rs.getLong("total"));
		
		// The pagination is added to the same SQL text the count used, so the page and the total
		// stay consistent; the DataSource is handed to SqlUtils along with the pageable.
		String sqlComPaginacao = SqlUtils.withPagination(sql, pageable, namedParameterJdbcTemplate.getJdbcTemplate().getDataSource());
		List<ArrecadacaoPorLoteDTO> pagedRecords = namedParameterJdbcTemplate.query(sqlComPaginacao, parameters, new RalronexBeanPropertyRowMapper(ArrecadacaoPorLoteDTO.class));
		// A null count becomes 0 so PageImpl gets a number.
		return new PageImpl<>(pagedRecords, pageable, Optional.ofNullable(numeroTotal).orElse(0L));
	}

	// With the select, group and order slots empty, only the template's own aggregate columns
	// remain, producing a single summary row; parameters are bound without explicit SQL types.
	public ResumoArrecadacaoPorLoteDTO resumo(FiltroArrecadacaoPorLoteDTO filtro, Long entidade) {
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue(ENTIDADE, entidade);
		parameters.addValue(DATA_INICIO, Date.valueOf(filtro.getDataInicio()));
		parameters.addValue(DATA_FIM, Date.valueOf(filtro.getDataFim()));

		String sql = generateSql(FileUtils.readResourceAsString(CONSULTA_ARRECADACAO_LOTE), "", filtro.buildFiltro(), "", "");
		// queryForObject requires exactly one row, which the ungrouped aggregate provides.
		return (ResumoArrecadacaoPorLoteDTO) namedParameterJdbcTemplate.queryForObject(sql, parameters, new RalronexBeanPropertyRowMapper(ResumoArrecadacaoPorLoteDTO.class));
	}
}
