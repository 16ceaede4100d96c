/*
 * Searches and saves one kind of SIM-AM record, with the entity-specific behaviour passed in as
 * functions. find joins the period condition with an optional RSQL search and maps each page
 * entity to its DTO. updateAll converts each DTO to an entity, saves it and converts it back. Both
 * run through the same transaction template, which opens a new transaction on every call. A record
 * that fails to save comes back with an error message instead of stopping the rest.
 */
package br.com.ralronex.tributos.service.simam.conferencia.manutencaoarquivo;

import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.tributos.dto.simam.manutencaoarquivo.BaseArquivoSimAmDTO;
import br.com.ralronex.tributos.enums.TipoRegistroSimAm;

import java.time.LocalDate;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Maintenance of a SIM-AM file whose records are the entity E, shown as T. The period is a
 * condition on the entity (its date, or its month and year); every record is saved in a
 * transaction of its own.
 */
class ManutencaoArquivoSimAmEntidadeService<E, T extends BaseArquivoSimAmDTO> implements ManutencaoArquivoSimAmService<T> {

    /**
     * The condition of the period on the entity.
     */
    interface FiltroPeriodo<E> {
        /**
         * Receives both dates exactly as find gets them.
         */
        Specification<E> of(LocalDate dataInicial, LocalDate dataFinal);
    }

    private final TipoRegistroSimAm tipoRegistroSimAm;
    private final Class<E> entityClass;
    private final EntityManager entityManager;
    private final SimpleJpaRepository<E, Long> repository;
    private final TransactionTemplate transactionTemplate;
    private final FiltroPeriodo<E> filtroPeriodo;
    private final Function<E, T> toDTO;
    private final Function<T, E> toEntity;
    private final BiConsumer<T, String> mensagemErro;

    ManutencaoArquivoSimAmEntidadeService(TipoRegistroSimAm tipoRegistroSimAm, Class<E> entityClass, EntityManager entityManager,
                                          PlatformTransactionManager transactionManager, FiltroPeriodo<E> filtroPeriodo,
                                          Function<E, T> toDTO, Function<T, E> toEntity, BiConsumer<T, String> mensagemErro) {
        this.tipoRegistroSimAm = tipoRegistroSimAm;
        this.entityClass = entityClass;
        this.entityManager = entityManager;
        // A plain repository built on the entity class and entity manager given here, without a
        // Spring Data interface.
        this.repository = new SimpleJpaRepository<>(entityClass, entityManager);
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW suspends any outer transaction, so a failed record rolls back only its own
        // save.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.filtroPeriodo = filtroPeriodo;
        this.toDTO = toDTO;
        this.toEntity = toEntity;
        this.mensagemErro = mensagemErro;
    }

    @Override
    public TipoRegistroSimAm getTipoRegistroSimAm() {
        return tipoRegistroSimAm;
    }

    @Override
    public Page<T> find(String search, LocalDate dataInicial, LocalDate dataFinal, Pageable pageable) {
        Specification<E> specification = filtroPeriodo.of(dataInicial, dataFinal);
        // A blank or null search leaves only the period condition.
        if (StringUtils.isNotBlank(search)) {
            specification = specification.and(RsqlUtils.createSpecFrom(entityManager, entityClass, search));
        }
        // Copied to a final local so the lambda below can capture it.
        final Specification<E> filtro = specification;
        // The DTO mapping runs inside the transaction, while lazy associations can still load.
        return transactionTemplate.execute(status -> repository.findAll(filtro, pageable).map(toDTO));
    }

    @Override
    public List<T> updateAll(List<T> arquivos) {
        // Records are processed one at a time in list order, and the result has the same size and
        // order as the input.
        return arquivos.stream().map(this::update).collect(Collectors.toList());
    }

    private T update(T arquivo) {
        try {
            // saveAndFlush runs the SQL inside the callback, so database errors are thrown from
            // this call.
            return transactionTemplate.execute(status -> toDTO.apply(repository.saveAndFlush(toEntity.apply(arquivo))));
        } catch (RuntimeException e) {
            // Uses the exception message, or the exception's simple class name when the message is
            // blank. A message-less NullPointerException gives "NullPointerException".
            mensagemErro.accept(arquivo, StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()));
            // The caller gets back the unsaved DTO, now carrying the error.
            return arquivo;
        }
    }
}
