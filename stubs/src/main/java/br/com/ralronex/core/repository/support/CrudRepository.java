// Stands in for the maker's framework (br.com.ralronex.core): a Spring Data repository that reads and writes.
package br.com.ralronex.core.repository.support;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface CrudRepository<E, ID> extends JpaRepository<E, ID>, ReadOnlyRepository<E, ID> {

    @Override
    Optional<E> findById(ID id);

    @Override
    boolean existsById(ID id);

    @Override
    List<E> findAll();

    @Override
    List<E> findAll(Sort sort);

    @Override
    Page<E> findAll(Pageable pageable);

    @Override
    long count();
}
