package br.com.ralronex.tributos.hibernatesearch.domain;

import br.com.ralronex.tributos.hibernatesearch.facet.FacetField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.persistence.EntityManager;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.hibernate.search.exception.SearchException;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.hibernate.search.jpa.FullTextQuery;
import org.hibernate.search.jpa.Search;
import org.hibernate.search.metadata.IndexedTypeDescriptor;
import org.hibernate.search.query.dsl.BooleanJunction;
import org.hibernate.search.query.dsl.QueryBuilder;
import org.hibernate.search.query.dsl.sort.SortFieldContext;
import org.springframework.data.domain.Pageable;

/**
 * Uma busca de cadastros no índice (Hibernate Search): o tipo pesquisado, o texto digitado, os
 * campos em que ele é procurado, as facetas oferecidas e a página pedida. Monta as consultas
 * Lucene usadas pelos serviços e a consulta final, já paginada e ordenada.
 * <p>
 * Campos que o índice do tipo não tem são ignorados, de modo que a mesma lista de campos serve a
 * tipos diferentes.
 */
@Getter
public class HibernateSearchParams {

    /**
     * Distância de edição aceita na busca aproximada (uma letra trocada, faltando ou sobrando).
     */
    private static final int DISTANCIA_FUZZY = 1;
    /**
     * Letras iniciais que devem coincidir na busca aproximada.
     */
    private static final int PREFIXO_FUZZY = 1;
    private static final String SUFIXO_CAMPO_ORDENACAO = "_sort";

    private final FullTextEntityManager fullTextEntityManager;
    private final Class<?> entityType;
    private final Pageable pageable;
    private final String search;
    private final List<String> searchFields;
    private final List<FacetField> facets;
    private final QueryBuilder queryBuilder;

    public HibernateSearchParams(EntityManager entityManager, Class<?> entityType, Pageable pageable, String search,
            List<String> searchFields, List<? extends FacetField> facets) {
        this.fullTextEntityManager = Search.getFullTextEntityManager(entityManager);
        this.entityType = entityType;
        this.pageable = pageable;
        this.search = StringUtils.trimToEmpty(search);
        this.searchFields = searchFields == null ? Collections.emptyList() : new ArrayList<>(searchFields);
        this.facets = facets == null ? new ArrayList<>() : new ArrayList<>(facets);
        this.queryBuilder = fullTextEntityManager.getSearchFactory()
                .buildQueryBuilder()
                .forEntity(entityType)
                .get();
    }

    /**
     * O valor exato no campo (analisado como o campo é analisado). Valor vazio, ou campo que o índice
     * não tem, não encontra nada.
     */
    public Query createQueryWithSpecificField(String field, String value) {
        if (StringUtils.isBlank(value)) {
            return new MatchNoDocsQuery();
        }
        Query query = queryOnField(field, campo -> queryBuilder.keyword().onField(campo).matching(value.trim()).createQuery());
        return query == null ? new MatchNoDocsQuery() : query;
    }

    /**
     * O texto procurado em todos os campos de busca, aceitando pequenas diferenças de grafia. Sem
     * texto, todos os cadastros.
     */
    public Query createFuzzyQuery() {
        if (search.isEmpty()) {
            return queryBuilder.all().createQuery();
        }
        return anyField(campo -> queryBuilder.keyword()
                .fuzzy()
                .withEditDistanceUpTo(DISTANCIA_FUZZY)
                .withPrefixLength(PREFIXO_FUZZY)
                .onField(campo)
                .matching(search)
                .createQuery());
    }

    /**
     * Cada palavra do texto procurado tem de aparecer em algum dos campos de busca ("maria rua
     * xv" acha Maria morando na Rua XV). Sem texto, todos os cadastros.
     */
    public Query createQueryFromSearchFields() {
        if (search.isEmpty()) {
            return queryBuilder.all().createQuery();
        }
        BooleanJunction<?> todasAsPalavras = queryBuilder.bool();
        for (String palavra : search.split("\\s+")) {
            Query algumCampo = anyField(campo -> queryBuilder.keyword().onField(campo).matching(palavra).createQuery());
            if (!(algumCampo instanceof MatchNoDocsQuery)) {
                todasAsPalavras.must(algumCampo);
            }
        }
        return todasAsPalavras.isEmpty() ? new MatchNoDocsQuery() : todasAsPalavras.createQuery();
    }

    /**
     * A consulta sobre o tipo pesquisado, na página e na ordem pedidas. A ordenação usa o campo
     * NOME_sort quando o índice o tem (campos de ordenação separados do campo de busca).
     */
    public FullTextQuery createFullTextQuery(Query query) {
        FullTextQuery fullTextQuery = fullTextEntityManager.createFullTextQuery(query, entityType);
        if (pageable != null && pageable.isPaged()) {
            fullTextQuery.setFirstResult((int) pageable.getOffset());
            fullTextQuery.setMaxResults(pageable.getPageSize());
        }
        Sort sort = createSort();
        if (sort != null) {
            fullTextQuery.setSort(sort);
        }
        return fullTextQuery;
    }

    private Sort createSort() {
        if (pageable == null || pageable.getSort().isUnsorted()) {
            return null;
        }
        IndexedTypeDescriptor descritor = fullTextEntityManager.getSearchFactory().getIndexedTypeDescriptor(entityType);
        SortFieldContext contexto = null;
        for (org.springframework.data.domain.Sort.Order ordem : pageable.getSort()) {
            String campo = campoOrdenacao(descritor, ordem.getProperty());
            SortFieldContext campoContexto = contexto == null
                    ? queryBuilder.sort().byField(campo)
                    : contexto.andByField(campo);
            contexto = ordem.isAscending() ? campoContexto.asc() : campoContexto.desc();
        }
        return contexto.createSort();
    }

    private String campoOrdenacao(IndexedTypeDescriptor descritor, String propriedade) {
        String campoOrdenacao = propriedade + SUFIXO_CAMPO_ORDENACAO;
        return descritor != null && descritor.getIndexedField(campoOrdenacao) != null ? campoOrdenacao : propriedade;
    }

    /**
     * A consulta em qualquer um dos campos de busca que a aceitem; nenhum campo aceitando, nenhum
     * resultado.
     */
    private Query anyField(Function<String, Query> consultaNoCampo) {
        BooleanJunction<?> algumCampo = queryBuilder.bool();
        searchFields.stream()
                .map(campo -> queryOnField(campo, consultaNoCampo))
                .filter(Objects::nonNull)
                .forEach(algumCampo::should);
        return algumCampo.isEmpty() ? new MatchNoDocsQuery() : algumCampo.createQuery();
    }

    /**
     * null quando o índice não tem o campo ou o texto não gera termo nele (por exemplo, só
     * pontuação num campo que só considera letras e números).
     */
    private Query queryOnField(String campo, Function<String, Query> consultaNoCampo) {
        try {
            return consultaNoCampo.apply(campo);
        } catch (SearchException e) {
            return null;
        }
    }
}
