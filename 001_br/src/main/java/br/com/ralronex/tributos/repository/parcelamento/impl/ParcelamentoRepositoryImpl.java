/*
 * Answers the parcelamento queries by loading SQL text from classpath resources on every call and
 * running it through Spring JDBC, mapping rows into DTOs with RalronexBeanPropertyRowMapper.
 * Single-id lookups bind one positional parameter through JdbcTemplate. The multi-id parcel
 * listing and the batch-estorno search use named parameters through NamedParameterJdbcTemplate.
 * The one-id parcel lookup delegates to the list version, and the batch-estorno search splices
 * filter-built SQL fragments into its template before binding.
 */
package br.com.ralronex.tributos.repository.parcelamento.impl;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.parcelamento.EstornoParcelamentoEmLoteDTO;
import br.com.ralronex.tributos.dto.parcelamento.FiltroEstornoParcelamentoEmLoteDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoDebitoParcelasDTO;
import br.com.ralronex.tributos.dto.parcelamento.ParcelamentoIdDTO;
import br.com.ralronex.tributos.repository.parcelamento.ParcelamentoRepositoryCustom;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class ParcelamentoRepositoryImpl implements ParcelamentoRepositoryCustom {

    /**
     * Classpath paths of the SQL files, each read again on every call. Each file must hold the
     * placeholders its method binds: one positional value for the single-id queries, and :ids for
     * the parcel listing.
     */
    private final static String DEBITO_ORIGEM = "br/com/ralronex/tributos/repository/parcelamento-debito-origem.sql";
    private final static String DEBITO_NOVO = "br/com/ralronex/tributos/repository/parcelamento-debito-novo.sql";
    private final static String DEBITO_PARCELAS = "br/com/ralronex/tributos/repository/parcelamento-debito-parcelas.sql";
    private final static String PARCELAMENTO_QUITADO = "br/com/ralronex/tributos/repository/parcelamento-quitado.sql";
    private final static String PARCELAMENTO_ESTORNO_LOTES = "br/com/ralronex/tributos/repository/find-estorno-parcelamento-em-lote.sql";
    
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public ParcelamentoRepositoryImpl(JdbcTemplate jdbcTemplate, NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<ParcelamentoDebitoDTO> findParcelamentoDebitoOrigem(Long idParcelamento) {
        String sql = FileUtils.readResourceAsString(DEBITO_ORIGEM);
        // The one-element array binds idParcelamento to the query's single positional placeholder.
        // findParcelamentoDebitoNovo below does the same with its own SQL file.
        return jdbcTemplate.query(sql, new Object[]{idParcelamento}, new RalronexBeanPropertyRowMapper<>(ParcelamentoDebitoDTO.class));
    }

    @Override
    public List<ParcelamentoDebitoDTO> findParcelamentoDebitoNovo(Long idParcelamento) {
        String sql = FileUtils.readResourceAsString(DEBITO_NOVO);
        return jdbcTemplate.query(sql, new Object[]{idParcelamento}, new RalronexBeanPropertyRowMapper<>(ParcelamentoDebitoDTO.class));
    }

    @Override
    public List<ParcelamentoDebitoParcelasDTO> findParcelamentoDebitoParcelas(Long idParcelamento) {
        // Wrapping the id in a one-element list lets single and batch lookups share one query and
        // one mapping.
        return this.findParcelamentoDebitoParcelas(Arrays.asList(idParcelamento));
    }

    @Override
    public List<ParcelamentoDebitoParcelasDTO> findParcelamentoDebitoParcelas(List<Long> idsParcelamento) {
        String sql = FileUtils.readResourceAsString(DEBITO_PARCELAS);
        // Spring expands a collection bound as :ids into one placeholder per element, so for ids 7
        // and 9 a clause written as IN (:ids) becomes IN (?, ?).
        SqlParameterSource parameters = new MapSqlParameterSource("ids", idsParcelamento);
        return namedParameterJdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper<>(ParcelamentoDebitoParcelasDTO.class));
    }

	@Override
	public Boolean parcelamentoComDebitosQuitados(Long parcelamentoId) {
		String sql = FileUtils.readResourceAsString(PARCELAMENTO_QUITADO);
		List<ParcelamentoIdDTO> parcelamentosQuitados = jdbcTemplate.query(sql, new Object[]{parcelamentoId}, new RalronexBeanPropertyRowMapper<>(ParcelamentoIdDTO.class));
		// Only the presence of rows matters: an empty result gives false, and one or more rows
		// give true. The mapped contents are discarded.
		return !parcelamentosQuitados.isEmpty();
	}

    @Override
    public List<EstornoParcelamentoEmLoteDTO> findParcelamentosParaEstornoEmLote(FiltroEstornoParcelamentoEmLoteDTO filtroEstornoParcelamentoEmLoteDTO, Long entidade, Long exercicio) {
		// The three $[...] markers are replaced with text built by the filter before execution, so
		// those fragments become part of the SQL itself. Any named parameters they reference must
		// be present in the source built on the next line.
		String sql = FileUtils.readResourceAsString(PARCELAMENTO_ESTORNO_LOTES)
                                                                                .replace("$[FiltroDesfazerParcelamento]", filtroEstornoParcelamentoEmLoteDTO.buildFiltroEstornoParcelamentoEmLoteDTO())
                                                                                .replace("$[FiltroParcelasDesfazerParcelamento]", filtroEstornoParcelamentoEmLoteDTO.buildParcelaVencidaNoventaDias())
                                                                                .replace("$[FiltroParcelasVencer]", filtroEstornoParcelamentoEmLoteDTO.buildParcelaAvencer());
		// The filter object supplies the named-parameter values and receives entidade and
		// exercicio as arguments.
		MapSqlParameterSource parametros = filtroEstornoParcelamentoEmLoteDTO.getParameterSource(entidade, exercicio);
                
                return namedParameterJdbcTemplate.query(sql, parametros, new RalronexBeanPropertyRowMapper<>(EstornoParcelamentoEmLoteDTO.class));
    }
}
