/*
 * Builds JPA Specifications that compare one part of the key of the comunicado reached through
 * ComunicadoCadastro's id (root.id.comunicado.id) with a given value. Joined with
 * Specification.and, the three match one comunicado's full key.
 */
package br.com.ralronex.tributos.specs;

import br.com.ralronex.tributos.domain.ComunicadoCadastro;

import org.springframework.data.jpa.domain.Specification;

/**
 * Filters of ComunicadoCadastro on the key of its comunicado (entidade, exercicio, idComunicado).
 */
public final class ComunicadoCadastroSpecifications {

    private ComunicadoCadastroSpecifications() {
    }

    public static Specification<ComunicadoCadastro> comunicadoCadastroIdEntidadeSpecification(Long entidade) {
        // The path walks embedded ids, so the entity's id must hold comunicado, and that
        // comunicado's id must hold entidade, exercicio and idComunicado.
        return (root, query, builder) ->
                builder.equal(root.get("id").get("comunicado").get("id").get("entidade"), entidade);
    }

    public static Specification<ComunicadoCadastro> comunicadoCadastroIdExercicioSpecification(Long exercicio) {
        return (root, query, builder) ->
                builder.equal(root.get("id").get("comunicado").get("id").get("exercicio"), exercicio);
    }

    public static Specification<ComunicadoCadastro> comunicadoCadastroIdIdComunicadoSpecification(Long idComunicado) {
        return (root, query, builder) ->
                builder.equal(root.get("id").get("comunicado").get("id").get("idComunicado"), idComunicado);
    }
}
