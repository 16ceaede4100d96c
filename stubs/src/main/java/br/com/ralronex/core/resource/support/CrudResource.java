// Stands in for the maker's framework (br.com.ralronex.core): REST reading and writing endpoints for one entity type.
package br.com.ralronex.core.resource.support;

import br.com.ralronex.core.service.support.CrudService;

import javax.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Adds to ReadOnlyResource: POST creates (or saves) the body, PUT /{id} updates the record with
 * the id, DELETE /{id} deletes it; each through the service's save, update and delete.
 */
public class CrudResource<E, ID> extends ReadOnlyResource<E, ID> {

    private volatile CrudService<E, ID> crudService;

    @PostMapping
    public ResponseEntity<E> save(@RequestBody @Valid E entity, Authentication authentication) {
        return ResponseEntity.ok(getService().save(entity, authentication));
    }

    @PutMapping("/{id}")
    public ResponseEntity<E> update(@RequestBody @Valid E entity, @PathVariable("id") ID id, Authentication authentication) {
        return ResponseEntity.ok(getService().update(id, entity, authentication));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable("id") ID id, Authentication authentication) {
        getService().delete(id, authentication);
        return ResponseEntity.noContent().build();
    }

    @Override
    public CrudService<E, ID> getService() {
        if (crudService == null) {
            crudService = lookupService(CrudService.class);
        }
        return crudService;
    }
}
