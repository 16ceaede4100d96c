// Stands in for the maker's framework (br.com.ralronex.core): REST reading endpoints for one entity type.
package br.com.ralronex.core.resource.support;

import br.com.ralronex.core.exception.RecordNotFoundException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.core.service.support.ReadOnlyService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.ResolvableType;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Under the subclass's mapping: GET with an optional RSQL "search" and paging (page, size, sort)
 * lists the entities; GET /{id} returns one. The work goes to the application's service for E
 * (a ReadOnlyService/CrudService bean), or to a plain CrudService over E where it has none.
 */
public class ReadOnlyResource<E, ID> {

    private final Class<E> entityClass;
    private final Class<ID> idClass;

    @Autowired
    private ApplicationContext applicationContext;

    private volatile ReadOnlyService<E, ID> service;

    @SuppressWarnings("unchecked")
    protected ReadOnlyResource() {
        Class<?>[] types = GenericTypeResolver.resolveTypeArguments(ClassUtils.getUserClass(getClass()), ReadOnlyResource.class);
        this.entityClass = (Class<E>) types[0];
        this.idClass = (Class<ID>) types[1];
    }

    @GetMapping
    public ResponseEntity<Page<E>> findAll(@RequestParam(value = "search", required = false) String search, Pageable pageable) {
        return ResponseEntity.ok(getService().findByRsql(search, pageable));
    }

    @GetMapping("/{id}")
    public ResponseEntity<E> findById(@PathVariable("id") ID id) {
        return ResponseEntity.ok(getService().findById(id)
                .orElseThrow(() -> new RecordNotFoundException(
                        String.format("%s com id %s não encontrado.", entityClass.getSimpleName(), id))));
    }

    public ReadOnlyService<E, ID> getService() {
        if (service == null) {
            service = lookupService(ReadOnlyService.class);
        }
        return service;
    }

    protected Class<E> getEntityClass() {
        return entityClass;
    }

    /**
     * The unique (or primary, or first) bean of the given service type for E and ID; without one, a
     * CrudService over E made here with its dependencies and transactions.
     */
    @SuppressWarnings("unchecked")
    <S extends ReadOnlyService<E, ID>> S lookupService(Class<?> serviceType) {
        ResolvableType type = ResolvableType.forClassWithGenerics(serviceType, entityClass, idClass);
        Object bean = applicationContext.getBeanProvider(type).getIfUnique();
        if (bean == null) {
            bean = applicationContext.getBeanProvider(type).orderedStream().findFirst().orElse(null);
        }
        if (bean == null) {
            AutowireCapableBeanFactory factory = applicationContext.getAutowireCapableBeanFactory();
            CrudService<E, ID> created = new CrudService<>(entityClass);
            factory.autowireBean(created);
            bean = factory.initializeBean(created, entityClass.getName() + "#CrudService");
        }
        return (S) bean;
    }
}
