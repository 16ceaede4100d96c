// Stands in for the maker's framework (br.com.ralronex.core): the base contract of every entity.
package br.com.ralronex.core.domain.support;

import java.lang.reflect.Field;

import javax.persistence.EmbeddedId;
import javax.persistence.Id;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.springframework.util.ReflectionUtils;

/**
 * An entity with an id of type ID. It is new while its id is unset; entities whose id is filled
 * before the insert override isNew.
 */
public interface EloEntity<ID> {

    ID getId();

    /**
     * The id under the name the callers read it by.
     */
    @JsonIgnore
    default ID getId_2() {
        return getId();
    }

    /**
     * Sets the field marked @Id or @EmbeddedId; entities with their own setter override this.
     */
    default void setId(ID id) {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Id.class) || f.isAnnotationPresent(EmbeddedId.class)) {
                    ReflectionUtils.makeAccessible(f);
                    ReflectionUtils.setField(f, this, id);
                    return;
                }
            }
        }
        throw new IllegalStateException(getClass().getName() + " não tem campo @Id.");
    }

    @JsonIgnore
    default boolean isNew() {
        return getId() == null;
    }
}
