// Stands in for the maker's framework (br.com.ralronex.core): base of the services that read and write one entity type.
package br.com.ralronex.core.service.support;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.RecordNotFoundException;
import br.com.ralronex.core.repository.support.CrudRepository;

import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;

/**
 * Saves, updates and deletes entities of type E through the repository of E, calling the hooks
 * beforeSave (every save), beforeEdit (update of an existing record) and beforeDelete, which
 * subclasses override to validate or complete the entity. Every public method of a service built
 * on it runs in a transaction, so the lazy relations of the entities it loads can be read there.
 */
@Transactional
public class CrudService<E, ID> extends ReadOnlyService<E, ID> {

    protected CrudService() {
        super();
    }

    public CrudService(Class<E> entityClass) {
        super(entityClass);
    }

    @Override
    public CrudRepository<E, ID> getCrudRepository() {
        return super.getCrudRepository();
    }

    /**
     * Runs beforeSave and saves (inserts or merges) the entity; returns the saved instance.
     */
    @Transactional
    public E save(E entity, Authentication authentication) {
        beforeSave(entity, authentication);
        return getCrudRepository().save(entity);
    }

    /**
     * Updates the record with the id: it must exist; a body without id takes the id of the path;
     * runs beforeEdit, then save.
     */
    @Transactional
    @SuppressWarnings("unchecked")
    public E update(ID id, E entity, Authentication authentication) {
        if (!getCrudRepository().existsById(id)) {
            throw notFound(id);
        }
        if (entity instanceof EloEntity && ((EloEntity<ID>) entity).getId() == null) {
            ((EloEntity<ID>) entity).setId(id);
        }
        beforeEdit(entity);
        return save(entity, authentication);
    }

    /**
     * Deletes the record with the id: it must exist; runs beforeDelete first.
     */
    @Transactional
    public void delete(ID id, Authentication authentication) {
        E entity = getCrudRepository().findById(id).orElseThrow(() -> notFound(id));
        beforeDelete(entity, authentication);
        getCrudRepository().delete(entity);
    }

    protected void beforeSave(E entity, Authentication authentication) {
    }

    protected void beforeEdit(E entity) {
    }

    protected void beforeDelete(E entity, Authentication authentication) {
    }

    protected RecordNotFoundException notFound(ID id) {
        return new RecordNotFoundException(String.format("%s com id %s não encontrado.", getEntityClass().getSimpleName(), id));
    }
}
