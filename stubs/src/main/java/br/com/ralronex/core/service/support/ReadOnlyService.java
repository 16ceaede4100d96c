// Stands in for the maker's framework (br.com.ralronex.core): base of the services that read one entity type.
package br.com.ralronex.core.service.support;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.core.repository.support.ReadOnlyRepository;
import br.com.ralronex.core.rsql.RsqlUtils;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.support.JpaEntityInformationSupport;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.data.repository.support.Repositories;
import org.springframework.util.ClassUtils;

/**
 * Reads entities of type E through the application's repository for E (or, where it has none
 * of this framework's kind, a plain JPA repository) and filters them with RSQL.
 */
public class ReadOnlyService<E, ID> {

    private final Class<E> entityClass;

    @PersistenceContext
    private EntityManager em;

    @Autowired
    private ApplicationContext applicationContext;

    private volatile Object repositoryBean;
    private volatile ReadOnlyRepository<E, ID> readOnlyRepository;
    private volatile CrudRepository<E, ID> crudRepository;

    @SuppressWarnings("unchecked")
    protected ReadOnlyService() {
        Class<?>[] types = GenericTypeResolver.resolveTypeArguments(ClassUtils.getUserClass(getClass()), ReadOnlyService.class);
        this.entityClass = types == null ? null : (Class<E>) types[0];
    }

    public ReadOnlyService(Class<E> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<E> getEntityClass() {
        return entityClass;
    }

    public EntityManager getEm() {
        return em;
    }

    /**
     * The repository bean of E when it is one of this framework's repositories, else a plain JPA
     * repository over E.
     */
    @SuppressWarnings("unchecked")
    public ReadOnlyRepository<E, ID> getRepository() {
        if (readOnlyRepository == null) {
            Object bean = repositoryBean();
            readOnlyRepository = bean instanceof ReadOnlyRepository ? (ReadOnlyRepository<E, ID>) bean : getCrudRepository();
        }
        return readOnlyRepository;
    }

    @SuppressWarnings("unchecked")
    protected CrudRepository<E, ID> getCrudRepository() {
        if (crudRepository == null) {
            Object bean = repositoryBean();
            crudRepository = bean instanceof CrudRepository ? (CrudRepository<E, ID>) bean : new EloJpaRepository<>(entityClass, em);
        }
        return crudRepository;
    }

    private Object repositoryBean() {
        if (repositoryBean == null) {
            repositoryBean = new Repositories(applicationContext).getRepositoryFor(entityClass).orElse(Boolean.FALSE);
        }
        return repositoryBean;
    }

    public Optional<E> findById(ID id) {
        return getRepository().findById(id);
    }

    /**
     * The entity with the id, or null.
     */
    public E findOne(ID id) {
        return findById(id).orElse(null);
    }

    public List<E> findAll() {
        return getRepository().findAll();
    }

    public Page<E> findAll(Pageable pageable) {
        return getRepository().findAll(pageable);
    }

    /**
     * One page of the entities matching the RSQL filter; a null or blank filter matches all.
     */
    public Page<E> findByRsql(String search, Pageable pageable) {
        if (StringUtils.isBlank(search)) {
            return getRepository().findAll(pageable);
        }
        return getRepository().findAll(RsqlUtils.createSpecFrom(em, entityClass, search), pageable);
    }

    /**
     * A plain JPA repository over E for entities whose repository is not of this framework.
     */
    static class EloJpaRepository<E, ID> extends SimpleJpaRepository<E, ID> implements CrudRepository<E, ID> {

        EloJpaRepository(Class<E> domainClass, EntityManager em) {
            super(JpaEntityInformationSupport.getEntityInformation(domainClass, em), em);
        }
    }
}
