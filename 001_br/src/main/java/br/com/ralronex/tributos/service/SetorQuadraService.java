/*
 * Extends the generic CRUD service for SetorQuadra with one lookup that returns the blocks linked
 * to a given loteamento, ordered by id.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.SetorQuadra;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Quadras dos setores.
 */
@Service
public class SetorQuadraService extends CrudService<SetorQuadra, Long> {

    /**
     * As quadras ligadas ao loteamento.
     */
    public List<SetorQuadra> findByLoteamentoId(Long idLoteamento) {
        // Filters on the loteamento id through a specification; sorting by id keeps the list order
        // stable between calls.
        return getRepository().findAll((root, query, cb) -> cb.equal(root.get("loteamento").get("id"), idLoteamento), Sort.by("id"));
    }
}
