/*
 * Looks up document purposes with JPA Specifications built inline on the inherited repository. One
 * method finds a single purpose by id that must also belong to the given document type. The other
 * lists the purposes of an entity, fiscal year and type, ordered by sequence.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DocumentoFinalidade;
import br.com.ralronex.tributos.domain.DocumentoTipo;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Finalidades dos tipos de documento por entidade e exercício.
 */
@Service
public class DocumentoFinalidadeService extends CrudService<DocumentoFinalidade, Long> {

    /**
     * A finalidade precisa ser do tipo de documento informado.
     */
    public DocumentoFinalidade findByIdAndTipoDocumento(Long id, DocumentoTipo tipoDocumento) {
        // Filtering on the type as well as the id means a purpose of another type is reported as
        // not found, the same as an unknown id.
        return getRepository().findOne((root, query, cb) -> cb.and(
                cb.equal(root.get("id"), id),
                cb.equal(root.get("tipoDocumento"), tipoDocumento)))
                .orElseThrow(() -> new EloValidationException(String.format(
                        "Finalidade %d não encontrada para o tipo de documento \"%s\".", id, tipoDocumento.getDescricao())));
    }

    /**
     * As finalidades do tipo de documento na entidade e exercício, pela sequência.
     */
    public List<DocumentoFinalidade> findByEntidadeAndExercicioAndTipoDocumentoId(Long entidade, Long exercicio, Long idTipoDocumento) {
        // Comparing tipoDocumento.id matches only the type's key, so the caller needs just the id,
        // not a loaded entity.
        return getRepository().findAll((root, query, cb) -> cb.and(
                cb.equal(root.get("entidade"), entidade),
                cb.equal(root.get("exercicio"), exercicio),
                cb.equal(root.get("tipoDocumento").get("id"), idTipoDocumento)),
                Sort.by("sequencia"));
    }
}
