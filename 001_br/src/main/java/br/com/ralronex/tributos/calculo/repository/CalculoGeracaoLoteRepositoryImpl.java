/*
 * Selects the calculated cadastros that can go into a new print lot. loadItensLoteImpressao fills
 * SQL_ITENS with a grouping expression, the configured filters and an ordering prefix, then runs
 * it with the calculation id as the only bound parameter. A JPQL query then lists the
 * calculocadastro ids already in a lot of the same calculation, and those are dropped from the
 * result.
 */
package br.com.ralronex.tributos.calculo.repository;

import br.com.ralronex.core.domain.support.RalronexBeanPropertyRowMapper;
import br.com.ralronex.tributos.calculo.dto.CalculoGeracaoLoteDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoGeracaoLoteFiltroDTO;
import br.com.ralronex.tributos.calculo.dto.CampoDetalheDTO;
import br.com.ralronex.tributos.calculo.dto.LoteItemDTO;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The lot filters and grouping fields are SQL over the tables the campo list offers, each aliased
 * by its own name (tribcadastrogeral, tribcadastroimobiliario, pessoa, logradouro, bairro, cidade),
 * so they are written into the statement as the campo DTOs generate them.
 */
@Repository
public class CalculoGeracaoLoteRepositoryImpl implements CalculoGeracaoLoteRepositoryCustom {

    /**
     * Placeholders in order: the agrupamento expression, the filter text (each filter already
     * prefixed with " and "), and an ordering prefix that must end in a comma or be empty. Rows
     * need a debt id; the left joins keep cadastros that lack real estate, person or address rows.
     */
    private static final String SQL_ITENS =
            "select calculocadastro.id as idcalculocadastro, "
                    + "       tribcadastrogeral.tipocadastro as tipocadastro, "
                    + "       tribcadastrogeral.cadastrogeral as cadastrogeral, "
                    + "       %s as agrupamento "
                    + "  from calculocadastro calculocadastro "
                    + "  join tribcadastrogeral tribcadastrogeral on tribcadastrogeral.idkey = calculocadastro.cadastro "
                    + "  left join tribcadastroimobiliario tribcadastroimobiliario "
                    + "         on tribcadastroimobiliario.tribcadastrogeral_idkey = tribcadastrogeral.idkey "
                    + "  left join pessoa pessoa on pessoa.pessoa = tribcadastrogeral.pessoa "
                    + "  left join logradouro logradouro on logradouro.idkey = tribcadastrogeral.logradouro_idkey "
                    + "  left join bairro bairro on bairro.idkey = tribcadastrogeral.bairro_idkey "
                    + "  left join cidade cidade on cidade.cidade = logradouro.cidade "
                    + " where calculocadastro.calculo = :idCalculo "
                    + "   and calculocadastro.iddebito is not null "
                    + "%s"
                    + " order by %s tribcadastrogeral.tipocadastro, tribcadastrogeral.cadastrogeral";

    /**
     * JDBC runs the generated native SQL; the EntityManager runs the JPQL over existing lot items.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final EntityManager entityManager;

    public CalculoGeracaoLoteRepositoryImpl(NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                            EntityManager entityManager) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.entityManager = entityManager;
    }

    /**
     * Cadastros of the calculation with a generated debt that pass every filter of the
     * configuration and are not yet in a print lot of the calculation. The agrupamento of each
     * one joins the values of the grouping fields with " - " (empty without grouping fields).
     */
    @Override
    public Set<LoteItemDTO> loadItensLoteImpressao(CalculoGeracaoLoteDTO calculoGeracaoLoteDTO) {
        List<CampoDetalheDTO> agrupamentos = calculoGeracaoLoteDTO.getAgrupamentos();

        // With no grouping fields the literal '' still gives the row mapper an agrupamento column;
        // otherwise each field is cast to varchar and joined, e.g. fields a and b give concat_ws('
        // - ', cast(a as varchar), cast(b as varchar)).
        String agrupamento = agrupamentos.isEmpty()
                ? "''"
                : agrupamentos.stream()
                        .map(campo -> String.format("cast(%s as varchar)", campo.generateSelect()))
                        .collect(Collectors.joining(", ", "concat_ws(' - ', ", ")"));
        // Two filters f1 and f2 become " and f1 and f2", appended after the debt condition; no
        // filters give an empty string.
        String filtros = calculoGeracaoLoteDTO.getFiltros().stream()
                .map(CalculoGeracaoLoteFiltroDTO::generateFiltro)
                .map(filtro -> " and " + filtro)
                .collect(Collectors.joining());
        // Rows are ordered by agrupamento only when there are grouping fields; the trailing comma
        // joins it to tipocadastro in the template.
        String ordem = agrupamentos.isEmpty() ? "" : "agrupamento,";

        String sql = String.format(SQL_ITENS, agrupamento, filtros, ordem);
        MapSqlParameterSource parameters = new MapSqlParameterSource("idCalculo", calculoGeracaoLoteDTO.getIdCalculo());
        List<LoteItemDTO> itens = namedParameterJdbcTemplate.query(sql, parameters,
                new RalronexBeanPropertyRowMapper<>(LoteItemDTO.class));

        // Ids of calculocadastro rows already in any print lot of this calculation; the HashSet
        // makes each check below constant time.
        Set<Long> jaEmLote = new HashSet<>(entityManager.createQuery(
                        "select item.calculoCadastro.id from CalculoLoteImpressaoItem item "
                                + "where item.calculoCadastro.calculo.id = :idCalculo", Long.class)
                .setParameter("idCalculo", calculoGeracaoLoteDTO.getIdCalculo())
                .getResultList());

        // The LinkedHashSet keeps the SQL order (agrupamento, tipo, cadastro) and drops items
        // equal under LoteItemDTO's equals.
        return itens.stream()
                .filter(item -> !jaEmLote.contains(item.getIdCalculoCadastro()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
