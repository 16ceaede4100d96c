package br.com.ralronex.tributos.repository;

import br.com.ralronex.core.repository.support.CrudRepository;
import br.com.ralronex.tributos.domain.Loteamento;

import java.util.Optional;

public interface LoteamentoRepository extends CrudRepository<Loteamento, Long> {

    Optional<Loteamento> findByLoteamento(Long loteamento);

    /**
     * Null when no loteamento matches; Spring Data throws if several do.
     */
    Loteamento findBySetorDistritoDistritoAndSetorSetorAndLoteamento(String distrito, String setor, Long loteamento);
}
