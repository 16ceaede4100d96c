// Stands in for the maker's framework (br.com.ralronex.core): a Spring Data repository that only reads.
package br.com.ralronex.core.repository.support;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

@NoRepositoryBean
public interface ReadOnlyRepository<E, ID> extends Repository<E, ID>, JpaSpecificationExecutor<E> {

    Optional<E> findById(ID id);

    boolean existsById(ID id);

    List<E> findAll();

    List<E> findAll(Sort sort);

    Page<E> findAll(Pageable pageable);

    long count();

    /**
     * The entity with the id, or null.
     */
    default E findOne(ID id) {
        return findById(id).orElse(null);
    }
}
