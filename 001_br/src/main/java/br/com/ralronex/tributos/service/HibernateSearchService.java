/*
 * Builds and maintains Hibernate Search indexes for the registration entities and runs faceted
 * searches over them. Indexing picks an entity class from the requested kind and marks the kind as
 * started in the lock service. It then runs the mass indexer with a progress monitor that streams
 * to an SseEmitter, or, for AVULSO, pages through CadastroGeral rows on a background executor and
 * sends an event per entity. Both indexing paths record a final status through the lock service.
 * Searching builds a FullTextQuery, enables faceting for each requested field plus the
 * logical-deletion field, and applies the selected values. It then drops stale selections,
 * collects the available facets and wraps the converted hits in a page.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliario;
import br.com.ralronex.tributos.domain.rural.CadastroRural;
import br.com.ralronex.tributos.dto.CadastroSearchDTO;
import br.com.ralronex.tributos.dto.FacetCategoriaDTO;
import br.com.ralronex.tributos.dto.SelectedFacetDTO;
import br.com.ralronex.tributos.enums.hibernatesearch.StatusHibernateSearchIndexed;
import br.com.ralronex.tributos.enums.hibernatesearch.TipoCadastroIndexacao;
import br.com.ralronex.tributos.hibernatesearch.domain.HibernateSearchParams;
import br.com.ralronex.tributos.hibernatesearch.dto.IndexacaoHibernateSearchDTO;
import br.com.ralronex.tributos.hibernatesearch.facet.FacetCadastroGeral;
import br.com.ralronex.tributos.hibernatesearch.facet.FacetField;
import br.com.ralronex.tributos.hibernatesearch.progressmonitor.HibernateSearchIndexingProgressMonitor;
import br.com.ralronex.tributos.service.hibernatesearch.HibernateSearchLockService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.lucene.search.Query;
import org.hibernate.CacheMode;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.hibernate.search.jpa.FullTextQuery;
import org.hibernate.search.jpa.Search;
import org.hibernate.search.query.dsl.QueryBuilder;
import org.hibernate.search.query.engine.spi.FacetManager;
import org.hibernate.search.query.facet.Facet;
import org.hibernate.search.query.facet.FacetSortOrder;
import org.hibernate.search.query.facet.FacetingRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.http.MediaType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Service
public class HibernateSearchService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HibernateSearchService.class);

    /**
     * Page size for the AVULSO reads. With 250 matching rows, the loop reads at offsets 0, 100 and
     * 200, and the last page holds 50 rows.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * JPQL template whose %s is the select expression: "count(cg) as total" for the count and "cg"
     * for the entity pages. Both are filtered by the :tipoCadastro parameter.
     */
    private static final String GET_CADASTROS_WITH_TYPE = "select %s from CadastroGeral cg " +
                                                                  "where cg.tipoCadastro = :tipoCadastro";
    private final EntityManager entityManager;
    /**
     * Used only by the AVULSO job, which opens and closes its own EntityManager from this factory
     * instead of using the injected one.
     */
    private final EntityManagerFactory entityManagerFactory;
    /**
     * Records when each indexing kind starts and its final status. It is also handed to the
     * progress monitor for the mass-indexer path.
     */
    private final HibernateSearchLockService hibernateSearchLockService;

    public HibernateSearchService(EntityManager entityManager, EntityManagerFactory entityManagerFactory, HibernateSearchLockService hibernateSearchLockService) {
        this.entityManager = entityManager;
        this.entityManagerFactory = entityManagerFactory;
        this.hibernateSearchLockService = hibernateSearchLockService;
    }

    /**
     * Returns without waiting for indexing to finish: start() runs the mass indexer in the
     * background, and AVULSO work goes to a separate executor. Exceptions raised before the work
     * is handed off are caught here, recorded as ERRO and close the emitter with an error.
     */
    @Transactional
    public void indexEntities(TipoCadastroIndexacao tipoCadastro, SseEmitter emitter) {
        LOGGER.info(String.format("Iniciando a indexação do tipo de cadastro de %s.", tipoCadastro.getDescricao()));

        // Resolved before the start is recorded and outside the try, so an unsupported kind throws
        // EloValidationException to the caller with no status stored.
        Class<?> entityType = getEntityTypeFromTipoCadastro(tipoCadastro);

        hibernateSearchLockService.startIndexedFromTipoCadastro(tipoCadastro);

        try {
            if (tipoCadastro == TipoCadastroIndexacao.AVULSO)
                 indexCadastroAvulsoAsync(emitter);
            else {
                // purgeAllOnStart removes the type's existing index documents before reloading
                // them. Progress and completion reach the emitter and lock service through the
                // monitor.
                Search.getFullTextEntityManager(entityManager)
                        .createIndexer(entityType)
                        .purgeAllOnStart(true)
                        .batchSizeToLoadObjects(25)
                        .cacheMode(CacheMode.NORMAL)
                        .idFetchSize(150)
                        .threadsToLoadObjects(Runtime.getRuntime().availableProcessors())
                        .progressMonitor(new HibernateSearchIndexingProgressMonitor(emitter, tipoCadastro, hibernateSearchLockService))
                        .start();
            }
        } catch (Exception ex) {
            LOGGER.error(String.format("Erro ao realizar a indexação: %s", ex.getMessage()));

            // Marked completed with status ERRO so the stored state shows the run ended and
            // carries the exception message.
            IndexacaoHibernateSearchDTO indexedHibernateSearch = new IndexacaoHibernateSearchDTO();
            indexedHibernateSearch.setTipoCadastro(tipoCadastro);
            indexedHibernateSearch.setCompleted(Boolean.TRUE);
            indexedHibernateSearch.setStatus(StatusHibernateSearchIndexed.ERRO);
            indexedHibernateSearch.setMessageError(ex.getMessage());

            hibernateSearchLockService.updateStatusHibernateSearchFromTipoCadastro(indexedHibernateSearch);

            emitter.completeWithError(ex);
        }
    }

    /**
     * Counts the AVULSO rows, then reads pages of PAGE_SIZE at an offset equal to the number
     * already indexed. It indexes each entity, sends one SSE event per entity and flushes once per
     * page. On success it stores SUCESSO, sends a final event and completes the emitter. An
     * IOException from sending is logged and rethrown unchecked, so the caller in
     * indexCadastroAvulsoAsync records ERRO.
     */
    @Transactional
    protected void searchAndIndexCadastroAvulso(SseEmitter emitter) {
        EntityManager em = entityManagerFactory.createEntityManager();

        FullTextEntityManager fullTextEntityManager = Search.getFullTextEntityManager(em);

        // Start at zero so the error log in the catch can print both counters whenever sending
        // fails.
        Long total = 0L;
        Long indexed = 0L;

        try {
            total = fullTextEntityManager.createQuery(String.format(GET_CADASTROS_WITH_TYPE, "count(cg) as total"), Long.class)
                    .setParameter("tipoCadastro", TipoCadastro.AVULSO)
                    .getSingleResult();

            // Stops once the indexed count reaches the counted total. For example, a total of 250
            // takes three passes.
            while (total > indexed) {
                List<CadastroGeral> cadastrosAvulsos = getCadastrosAvulsos(fullTextEntityManager, indexed);
                // Guards against rows disappearing between the count and the paging. Without it,
                // indexed could never reach total and the loop would not end.
                if (cadastrosAvulsos.isEmpty())
                    break;
                for (CadastroGeral cadastroAvulso : cadastrosAvulsos) {
                    // Incremented before sending, so the first event reports 1 of total and the
                    // last reports total of total.
                    indexed++;
                    fullTextEntityManager.index(cadastroAvulso);

                    emitter.send(SseEmitter.event()
                            .id(UUID.randomUUID().toString())
                            .data(new IndexacaoHibernateSearchDTO(total, indexed), MediaType.APPLICATION_JSON)
                    );
                }
                // Writes the queued index work once per page, so at most PAGE_SIZE entities wait
                // between flushes.
                fullTextEntityManager.flushToIndexes();
            }

            // The final event carries the completed flag and SUCESSO. It is sent only after the
            // lock service has stored the same status.
            IndexacaoHibernateSearchDTO indexedHibernateSearch =
                    new IndexacaoHibernateSearchDTO(total, indexed);
            indexedHibernateSearch.setTipoCadastro(TipoCadastroIndexacao.AVULSO);
            indexedHibernateSearch.setCompleted(Boolean.TRUE);
            indexedHibernateSearch.setStatus(StatusHibernateSearchIndexed.SUCESSO);

            hibernateSearchLockService.updateStatusHibernateSearchFromTipoCadastro(indexedHibernateSearch);

            emitter.send(SseEmitter.event()
                    .id(UUID.randomUUID().toString())
                    .data(indexedHibernateSearch, MediaType.APPLICATION_JSON));

            emitter.complete();
        } catch (IOException e) {
            LOGGER.error(String.format("Erro ao realizar a indexação %d/%d: %s", indexed, total, e.getMessage()));
            throw new UncheckedIOException(e);
        } finally {
            // Closes the private EntityManager on both success and failure.
            em.close();
        }
    }

    /**
     * Blocking variant: startAndWait returns only after every entity of the type has been purged
     * and reindexed. InterruptedException surfaces if the waiting thread is interrupted. This
     * variant records no progress or status.
     */
    @Transactional
    public void indexEntities(Class<?> entityType) throws InterruptedException {
        LOGGER.info(String.format("Iniciando a indexação das entidades de %s.", entityType.getName()));

        // One loader thread per available processor.
        int maxThreads = Runtime.getRuntime().availableProcessors();

        FullTextEntityManager fullTextEntityManager = Search.getFullTextEntityManager(entityManager);
        fullTextEntityManager
                .createIndexer(entityType)
                .purgeAllOnStart(true)
                .batchSizeToLoadObjects(25)
                .cacheMode(CacheMode.NORMAL)
                .idFetchSize(150)
                .threadsToLoadObjects(maxThreads)
                .startAndWait();

        LOGGER.info(String.format("Finalizada a indexação das entidades de %s.", entityType.getName()));
    }

    /**
     * Indexes one entity. The flush writes its document now instead of leaving it queued.
     */
    public <T> void indexEntity(T entity) {
        FullTextEntityManager fullTextEntityManager = Search.getFullTextEntityManager(entityManager);
        fullTextEntityManager.index(entity);
        fullTextEntityManager.flushToIndexes();
    }

    /**
     * Faceting is enabled for every field before any selection is applied. aplicaFacetSelecionado
     * reads each group's facets through the facet manager, which needs a faceting request
     * registered under that name.
     */
    public FullTextQuery searchEntities(HibernateSearchParams hibernateSearchParams, Query query, List<SelectedFacetDTO> selectedFacetsDTO) {
        FullTextQuery fullTextQuery = hibernateSearchParams.createFullTextQuery(query);

        List<SelectedFacetDTO> facetsList = getSelectedFacetList(selectedFacetsDTO);
        List<FacetField> facetsHibernate = getFacetsHibernate(hibernateSearchParams);

        facetsHibernate.forEach(facetField -> enableFacet(hibernateSearchParams.getQueryBuilder(), fullTextQuery, facetField));
        facetsList.forEach(facetSelecionado -> aplicaFacetSelecionado(fullTextQuery, facetSelecionado));

        return fullTextQuery;
    }

    /**
     * Works on a copy so the caller's list is unchanged. It adds EXCLUSAO_LOGICA=false when the
     * caller gave no value for it, e.g. [TIPO_CADASTRO=Rural] becomes [TIPO_CADASTRO=Rural,
     * EXCLUSAO_LOGICA=false]. Other duplicates are kept as given.
     */
    private List<SelectedFacetDTO> getSelectedFacetList(List<SelectedFacetDTO> selectedFacetsDTO) {
        List<SelectedFacetDTO> facetsList = new ArrayList<>(selectedFacetsDTO);
        if(selectedFacetsDTO.stream().noneMatch(facet -> facet.getFacetName().equals(FacetCadastroGeral.EXCLUSAO_LOGICA.getName())))
            facetsList.add(new SelectedFacetDTO(FacetCadastroGeral.EXCLUSAO_LOGICA.getName(), "false"));
        return facetsList;
    }

    /**
     * Ensures a faceting request exists for EXCLUSAO_LOGICA, which the default selection added in
     * getSelectedFacetList depends on.
     */
    private List<FacetField> getFacetsHibernate(HibernateSearchParams hibernateSearchParams) {
        List<FacetField> facetsHibernate = new ArrayList<>(hibernateSearchParams.getFacets());
        if(hibernateSearchParams.getFacets().stream().noneMatch(facet -> facet.getName().equals(FacetCadastroGeral.EXCLUSAO_LOGICA.getName())))
            facetsHibernate.add(FacetCadastroGeral.EXCLUSAO_LOGICA);
        return facetsHibernate;
    }

    /**
     * Deselects stale choices first, so the available lists are computed against the selections
     * that still apply.
     */
    public Map<String, FacetCategoriaDTO> getFacetsDisponiveis(FacetManager facetManager, List<FacetField> facets, List<SelectedFacetDTO> selectedFacetsDTO) {
        desmarcaFacetsSelecionadosIndisponiveisDevidoAOutrosFacets(facetManager, selectedFacetsDTO);

        return getFacetsDisponiveisParaSelecao(facetManager, facets);
    }

    /**
     * Facets are gathered before getResultList, so any selection removed in that step also affects
     * the hits and the total. The facet map covers only the fields listed in the params and
     * receives the caller's selections, without the added EXCLUSAO_LOGICA default.
     */
    public <A, B> CadastroSearchDTO<B> geraCadastroSearchDTO(Query query, HibernateSearchParams hibernateSearchParams, List<SelectedFacetDTO> selectedFacetsDTO, Function<A, B> converteEntityToDTO) {
        FullTextQuery fullTextQuery = searchEntities(hibernateSearchParams, query, selectedFacetsDTO);

        CadastroSearchDTO<B> dto = new CadastroSearchDTO<>();
        dto.setFacets(getFacetsDisponiveis(fullTextQuery.getFacetManager(), hibernateSearchParams.getFacets(), selectedFacetsDTO));
        // Unchecked cast: every hit is passed to the converter as type A, so the query must return
        // entities of that type.
        List<B> cadastros = (List<B>) fullTextQuery.getResultList().stream()
                .map(converteEntityToDTO)
                .collect(Collectors.toList());
        // The page's total is the full hit count from getResultSize, not the size of the converted
        // list.
        dto.setCadastros(new PageImpl(cadastros, hibernateSearchParams.getPageable(), fullTextQuery.getResultSize()));
        return dto;
    }

    /**
     * Creates a new executor with default settings for each call, so the job runs on its own
     * thread and this method returns immediately. Any exception in the job is stored as ERRO and
     * completes the emitter with an error.
     */
    private void indexCadastroAvulsoAsync(SseEmitter emitter) {
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        taskExecutor.setWaitForTasksToCompleteOnShutdown(true);
        taskExecutor.initialize();

        taskExecutor.execute(() -> {
            try {
                searchAndIndexCadastroAvulso(emitter);
            } catch (Exception ex) {
                LOGGER.error(String.format("Erro ao executar ThreadPoolTaskExecutor: %s", ex.getMessage()));

                IndexacaoHibernateSearchDTO indexedHibernateSearch = new IndexacaoHibernateSearchDTO();
                indexedHibernateSearch.setTipoCadastro(TipoCadastroIndexacao.AVULSO);
                indexedHibernateSearch.setCompleted(Boolean.TRUE);
                indexedHibernateSearch.setStatus(StatusHibernateSearchIndexed.ERRO);
                indexedHibernateSearch.setMessageError(ex.getMessage());

                hibernateSearchLockService.updateStatusHibernateSearchFromTipoCadastro(indexedHibernateSearch);

                emitter.completeWithError(ex);
            }
        });
        // shutdown stops the pool from taking new tasks but lets the submitted job finish, after
        // which the pool's threads end.
        taskExecutor.shutdown();
    }

    /**
     * Returns at most PAGE_SIZE AVULSO rows, starting at skipSize.
     */
    private List<CadastroGeral> getCadastrosAvulsos(FullTextEntityManager fullTextEntityManager, Long skipSize) {
        return fullTextEntityManager.createQuery(String.format(GET_CADASTROS_WITH_TYPE, "cg"), CadastroGeral.class)
                .setParameter("tipoCadastro", TipoCadastro.AVULSO)
                .setFirstResult(skipSize.intValue())
                .setMaxResults(PAGE_SIZE)
                .getResultList();
    }

    private Class<?> getEntityTypeFromTipoCadastro(TipoCadastroIndexacao tipoCadastro) {
        switch (tipoCadastro) {
            case TODOS:
            case AVULSO:
                return CadastroGeral.class;
            case IMOBILIARIO:
                return CadastroImobiliario.class;
            case MOBILIARIO:
                return CadastroMobiliario.class;
            case RURAL:
                return CadastroRural.class;
            default:
                throw new EloValidationException(String.format("Indexação não implementada para o tipo de cadastro %s!",
                        tipoCadastro.getDescricao()));
        }
    }

    /**
     * Only the first TIPO_CADASTRO selection counts. With none, the empty string falls through to
     * CadastroGeral.
     */
    public Class<?> getTipoCadastroByFacets(List<SelectedFacetDTO> facets) {
        Optional<String> tipoCadastroDescricao = facets.stream()
                .filter(facet -> FacetCadastroGeral.TIPO_CADASTRO.getName().equals(facet.getFacetName()))
                .map(SelectedFacetDTO::getFacetValue)
                .findFirst();

        return getEntityTypeFromTipoCadastroDescricao(tipoCadastroDescricao.orElse(""));
    }

    /**
     * Matches exact descriptions, accents included. Any other text, e.g. "Avulso" or a differently
     * accented spelling, yields CadastroGeral.
     */
    private Class<?> getEntityTypeFromTipoCadastroDescricao(String tipoCadastroDescricao) {
        switch (tipoCadastroDescricao) {
            case "Imobiliário":
                return CadastroImobiliario.class;
            case "Mobiliário":
                return CadastroMobiliario.class;
            case "Rural":
                return CadastroRural.class;
            case "":
            default:
                return CadastroGeral.class;
        }
    }

    /**
     * A selected value that no longer appears among its group's facets had a zero count under the
     * current query, because discrete requests exclude zero counts. The matching Facet is taken
     * from the group's current selections and deselected so it stops filtering.
     */
    private void desmarcaFacetsSelecionadosIndisponiveisDevidoAOutrosFacets(FacetManager facetManager, List<SelectedFacetDTO> selectedFacetsDTO) {
        selectedFacetsDTO.forEach(selectedFacetDTO -> {

            List<Facet> selectedFacets = facetManager.getFacetGroup(selectedFacetDTO.getFacetName()).getSelectedFacets();

            if(facetManager.getFacets(selectedFacetDTO.getFacetName()).stream()
                    .noneMatch(facet1 -> facet1.getValue().equals(selectedFacetDTO.getFacetValue()))) {
                Facet facet = selectedFacets.stream()
                        .filter(selectFacet -> selectFacet.getValue().equals(selectedFacetDTO.getFacetValue()))
                        .findFirst().orElse(null);

                facetManager.getFacetGroup(selectedFacetDTO.getFacetName()).deselectFacets(facet);
            }
        });
    }

    /**
     * For each field, the group's own selections are cleared while its facets are read, then put
     * back. The counts therefore reflect the query and the other groups' selections, but not that
     * group's own choice. The LinkedHashMap keeps the order of the facet fields.
     */
    private Map<String, FacetCategoriaDTO> getFacetsDisponiveisParaSelecao(FacetManager facetManager, List<FacetField> facets) {
        Map<String, FacetCategoriaDTO> facetsDisponiveis = new LinkedHashMap<>();

        facets.forEach(facetField -> {
            // Copied before clearing so the selection can be restored afterwards.
            List<Facet> facetsSelecionados = new ArrayList<>(facetManager.getFacetGroup(facetField.getName()).getSelectedFacets());

            facetManager.getFacetGroup(facetField.getName()).clearSelectedFacets();

            facetsDisponiveis.put(facetField.getName(),
                    FacetCategoriaDTO.of(facetField, facetManager.getFacets(facetField.getName())));

            facetManager.getFacetGroup(facetField.getName()).selectFacets(facetsSelecionados.toArray(new Facet[0]));
        });

        return facetsDisponiveis;
    }

    /**
     * The request is named after the field, which lets later getFacetGroup and getFacets calls
     * find it by the same name.
     */
    private void enableFacet(QueryBuilder queryBuilder, FullTextQuery fullTextQuery, FacetField facetField) {
        FacetManager facetManager = fullTextQuery.getFacetManager();
        FacetingRequest facetingRequest = facetField.getIsRangeType() ?
                createRangeFacetingRequest(queryBuilder, facetField.getName()) :
                createDiscreteFacetingRequest(queryBuilder, facetField.getName());

        facetManager.enableFaceting(facetingRequest);
    }

    /**
     * Fixed buckets in definition order: below 50, 51 to 100, 101 to 250, 251 to 500, 501 to 1000,
     * and above 1001.
     */
    private FacetingRequest createRangeFacetingRequest(QueryBuilder queryBuilder, String facetName) {
        return queryBuilder.facet()
                .name(facetName)
                .onField(facetName)
                .range()
                .below(50).from(51).to(100).from(101).to(250).from(251).to(500).from(501).to(1000).above(1001)
                .orderedBy(FacetSortOrder.RANGE_DEFINITION_ORDER)
                .createFacetingRequest();
    }

    private FacetingRequest createDiscreteFacetingRequest(QueryBuilder queryBuilder, String facetName) {
        // Allows up to 1000000 distinct values per field, sorted by value, with zero-count values
        // left out.
        int numeroMaximoFacets = 1000000;
        return queryBuilder.facet()
                .name(facetName)
                .onField(facetName)
                .discrete()
                .orderedBy(FacetSortOrder.FIELD_VALUE)
                .includeZeroCounts(false)
                .maxFacetCount(numeroMaximoFacets)
                .createFacetingRequest();
    }

    /**
     * Applies only when the query has hits, since getResultSize runs the count. It saves the
     * group's existing selections, clears them, and reselects every currently listed facet whose
     * value matches the new one or was already chosen. For example, with A selected, adding B
     * selects both A and B when both are listed. Values not listed are dropped.
     */
    private void aplicaFacetSelecionado(FullTextQuery fullTextQuery, SelectedFacetDTO selectedFacetDTO) {
        FacetManager facetManager = fullTextQuery.getFacetManager();
        if (fullTextQuery.getResultSize() > 0) {
            List<Facet> facetsJaSelecionados = new ArrayList<>(facetManager.getFacetGroup(selectedFacetDTO.getFacetName()).getSelectedFacets());

            facetManager.getFacetGroup(selectedFacetDTO.getFacetName()).clearSelectedFacets();

            List<Facet> facetsDisponiveis = facetManager.getFacets(selectedFacetDTO.getFacetName());
            Facet[] facetsDisponiveisSelecionados = facetsDisponiveis.stream()
                    .filter(facetDisponivel -> facetDisponivel.getValue().equals(selectedFacetDTO.getFacetValue()) ||
                            facetsJaSelecionados.contains(facetDisponivel))
                    .toArray(Facet[]::new);
            facetManager.getFacetGroup(selectedFacetDTO.getFacetName()).selectFacets(facetsDisponiveisSelecionados);
        }
    }
}
