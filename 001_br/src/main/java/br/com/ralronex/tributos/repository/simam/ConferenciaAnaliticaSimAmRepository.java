/*
 * Runs one of fourteen native SQL report files, chosen by the request's file id, and returns its
 * rows as a page of DebitoAnaliticoSimAmDTO. The file text is a template: getSql swaps its
 * :whereParam, :comDiferencaParam and :sortParam markers for an RSQL-derived filter, an optional
 * HAVING condition and an ORDER BY list. getDebitosAnalitico runs that text twice through the
 * EntityManager, once wrapped in a COUNT(*) over a CTE for the total and once with offset and
 * limit for the rows, binding the same date and filter parameters to both.
 */
package br.com.ralronex.tributos.repository.simam;

import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.rsql.sql.SqlWhere;
import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.dto.simam.DebitoAnaliticoRequestDTO;
import br.com.ralronex.tributos.dto.simam.DebitoAnaliticoSimAmDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import liquibase.util.StringUtils;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Repository;

@Repository
public class ConferenciaAnaliticaSimAmRepository {

    /**
     * Maps file id to classpath resource path; it is filled once in the constructor and only read
     * afterwards, and ids outside 1 to 14 have no entry.
     */
    private final Map<Integer, String> sqlResource = new HashMap<>();
    private final EntityManager entityManager;
    /**
     * Substituted where a filter is optional so the template's WHERE or HAVING slot still holds a
     * valid condition that keeps every row.
     */
    private final String IGNORE_LINE = "TRUE";

    public ConferenciaAnaliticaSimAmRepository(final EntityManager entityManager) {
        this.entityManager = entityManager;
        createSqlResource();
    }

    /**
     * The total is counted before the page is fetched; both queries rebuild their SQL from the
     * same request, so they filter identically.
     */
    public Page<DebitoAnaliticoSimAmDTO> getDebitosAnalitico(final DebitoAnaliticoRequestDTO request, final Pageable pageable) {
        final Long total = getQuantidadeTotalDeDebitos(request);
        final List<DebitoAnaliticoSimAmDTO> debitos = getDebitos(request, pageable);
        return new PageImpl<>(debitos, pageable, total);
    }

    @SuppressWarnings("unchecked")
    private List<DebitoAnaliticoSimAmDTO> getDebitos(final DebitoAnaliticoRequestDTO request, final Pageable pageable) {
        // Markers are replaced in the text before createNativeQuery, since left in place they
        // would be parsed as named bind parameters that are never set.
        final Query query = entityManager.createNativeQuery(getSql(request, pageable));
        applyParameters(query, request);
        applyPagination(query, pageable);
        return (List<DebitoAnaliticoSimAmDTO>) query.getResultList()
                .stream()
                .map(DebitoAnaliticoSimAmDTO::new)
                .collect(Collectors.toList());
    }

    private Long getQuantidadeTotalDeDebitos(final DebitoAnaliticoRequestDTO request) {
        // An unpaged Pageable has no sort, so the inner SQL still orders by iddebito, and no
        // offset or limit is applied, so the count covers every matching row.
        final Query countQuery = entityManager.createNativeQuery(getCountSql(request, Pageable.unpaged()));
        applyParameters(countQuery, request);
        // A native count comes back as whatever numeric type the driver uses, so the value is
        // parsed through its string form.
        return Long.valueOf(countQuery.getSingleResult().toString());
    }

    private void applyParameters(final Query query, final DebitoAnaliticoRequestDTO request) {
        // Every template must use :dataInicial and :dataFinal, because JPA throws when setting a
        // named parameter the query lacks; the filter parameters come from a fresh parse of the
        // same search string used for the SQL text, so their names line up.
        query.setParameter("dataInicial", request.getDataInicial())
                .setParameter("dataFinal", request.getDataFinal());
        buildWhereClause(request).getParams()
                .forEach(query::setParameter);
    }

    private void applyPagination(final Query query, final Pageable pageable) {
        // Zero-based page number times page size gives the offset: page 2 with size 20 starts at
        // row 40 and reads at most 20 rows.
        final int firstElementAt = (pageable.getPageNumber() * pageable.getPageSize());
        query.setFirstResult(firstElementAt);
        query.setMaxResults(pageable.getPageSize());
    }

    private String getSql(final DebitoAnaliticoRequestDTO request, final Pageable pageable) {
        return getArquivo(request)
                .replace(":whereParam", buildWhereClause(request).getWhere())
                .replace(":comDiferencaParam", buildHavingClause(request))
                .replace(":sortParam", buildOrderBy(pageable.getSortOr(Sort.by("iddebito"))));
    }

    private String getArquivo(final DebitoAnaliticoRequestDTO request) {
        return FileUtils.readResourceAsString(sqlResource.get(request.getIdArquivo()));
    }

    private String getCountSql(final DebitoAnaliticoRequestDTO requestDTO, final Pageable pageable) {
        return String.format(" WITH debitosanaliticos AS ( %s \n)\n"
                + " SELECT COUNT(*) FROM debitosanaliticos ", getSql(requestDTO, pageable));
    }

    private String buildHavingClause(final DebitoAnaliticoRequestDTO request) {
        // With comDiferenca set, only groups whose file total differs from the integrated total
        // survive; otherwise the HAVING slot just gets TRUE.
        return request.isComDiferenca() ? "SUM(valorArquivo) - SUM(valorIntegrado) <> 0" : IGNORE_LINE;
    }

    private SqlWhere buildWhereClause(final DebitoAnaliticoRequestDTO request) {
        final String searchInfoRsqlFormat = request.getSearchInfo();
        // A missing or empty search string means no filter condition and no extra bind parameters.
        return !StringUtils.isEmpty(searchInfoRsqlFormat) ? tranformRsqlToSql(searchInfoRsqlFormat) : SqlWhere.of(IGNORE_LINE);
    }

    private String buildOrderBy(final Sort sort) {
        // os campos de ordenação são concatenados no SQL, então só são aceitos identificadores simples
        for (final Sort.Order order : sort) {
            if (!order.getProperty().matches("[A-Za-z0-9_.]+")) {
                throw new IllegalArgumentException("Campo de ordenação inválido: " + order.getProperty());
            }
        }
        // Each order becomes "property DIRECTION", joined by commas. For example, "iddebito: ASC"
        // produces "iddebito ASC".
        return sort.stream()
                .map(order -> String.format("%s %s", order.getProperty(), order.getDirection()))
                .collect(Collectors.joining(", "));
    }

    private SqlWhere tranformRsqlToSql(final String searchInfoRsqlFormat) {
        // The returned SqlWhere carries both the condition text used by getSql and the parameter
        // map bound by applyParameters.
        return RsqlUtils.transformToSql(searchInfoRsqlFormat, DebitoAnaliticoSimAmDTO.class);
    }

    private void createSqlResource() {
        sqlResource.put(1, "sql/simam/conferenciaanalitica/LancamentoDeCreditoAnalitico.sql");
        sqlResource.put(2, "sql/simam/conferenciaanalitica/EstornoLancamentoDeCreditoAnalitico.sql");
        sqlResource.put(3, "sql/simam/conferenciaanalitica/AtualizacaoMonetariaDeCreditoAnalitico.sql");
        sqlResource.put(4, "sql/simam/conferenciaanalitica/EstornoAtualizacaoMonetariaDeCreditoAnalitico.sql");
        sqlResource.put(5, "sql/simam/conferenciaanalitica/DeducaoDeCreditoAnalitico.sql");
        sqlResource.put(6, "sql/simam/conferenciaanalitica/EstornoDeducaoDeCreditoAnalitico.sql");
        sqlResource.put(7, "sql/simam/conferenciaanalitica/InscricaoDeCreditoEmDividaAtivaAnalitico.sql");
        sqlResource.put(8, "sql/simam/conferenciaanalitica/EstornoInscricaoDeCreditoEmDividaAtivaAnalitico.sql");
        sqlResource.put(9, "sql/simam/conferenciaanalitica/AtualizacaoMonetariaDeCreditoEmDividaAtivaAnalitico.sql");
        sqlResource.put(10, "sql/simam/conferenciaanalitica/EstornoAtualizacaoMonetariaDeCreditoEmDividaAtivaAnalitico.sql");
        sqlResource.put(11, "sql/simam/conferenciaanalitica/DeducaoDeCreditoEmDividaAtivaAnalitico.sql");
        sqlResource.put(12, "sql/simam/conferenciaanalitica/EstornoDeducaoDeCreditoEmDividaAtivaAnalitico.sql");
        sqlResource.put(13, "sql/simam/conferenciaanalitica/ArrecadacaoPorTipoDeCreditoAnalitico.sql");
        sqlResource.put(14, "sql/simam/conferenciaanalitica/EstornoArrecadacaoPorTipoDeCreditoAnalitico.sql");
    }
}
