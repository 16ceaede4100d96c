/*
 * Implements the custom queries with plain JDBC. Each method reads its SQL text from a classpath
 * resource on every call, binds the arguments as named parameters and maps result columns onto
 * bean properties through RalronexBeanPropertyRowMapper. Both queries bind entidade, exercicio and
 * documento, and the item lookup also binds sequenciaItem.
 */
package br.com.ralronex.tributos.repository.documento.cda;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtivaId;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoCdaDTO;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

@SuppressWarnings({"Duplicates"})
public class DocumentoItemDividaAtivaRepositoryImpl implements DocumentoItemDividaAtivaRepositoryCustom {

    // Both SQL resources must refer only to the named parameters bound below (:entidade,
    // :exercicio, :documento and, for the item lookup, :sequenciaItem).
    private static final String IDS_DIFERENTES_DE_ABERTO = "br/com/ralronex/tributos/repository/find-ids-diferentes-de-aberto.sql";
    private static final String SQL_ACRESCIMOS_CDA_ITEM = "br/com/ralronex/tributos/repository/find-acrescimos-cda-item.sql";

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public DocumentoItemDividaAtivaRepositoryImpl(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<DocumentoItemDividaAtivaId> findIdsDiferentesDeAberto(Long entidade, Long exercicio, Long documento) {
        String sql = FileUtils.readResourceAsString(IDS_DIFERENTES_DE_ABERTO);

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("entidade", entidade);
        parameters.addValue("exercicio", exercicio);
        parameters.addValue("documento", documento);

        // Returns one DocumentoItemDividaAtivaId per result row, or an empty list when no row
        // matches.
        return jdbcTemplate.query(sql, parameters, new RalronexBeanPropertyRowMapper(DocumentoItemDividaAtivaId.class));
    }

    @Override
    public AcrescimoCdaDTO findAcrescimosCdaItem(Long entidade, Long exercicio, Long documento, Long sequenciaItem) {
        String sql = FileUtils.readResourceAsString(SQL_ACRESCIMOS_CDA_ITEM);

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("entidade", entidade);
        parameters.addValue("exercicio", exercicio);
        parameters.addValue("documento", documento);
        parameters.addValue("sequenciaItem", sequenciaItem);

        // queryForObject needs exactly one row: Spring throws EmptyResultDataAccessException when
        // there is none and IncorrectResultSizeDataAccessException when there are several. The
        // cast is needed because the row mapper is created without a type argument.
        return (AcrescimoCdaDTO) jdbcTemplate.queryForObject(sql, parameters, new RalronexBeanPropertyRowMapper(AcrescimoCdaDTO.class));
    }
}
