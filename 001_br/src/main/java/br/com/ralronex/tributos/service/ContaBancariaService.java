/*
 * Adds to the generic ContaBancaria CRUD service a paged search that combines an RSQL filter for
 * the entidade principal with a criteria-API EXISTS subquery over Convenio.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.ContaBancaria;
import br.com.ralronex.tributos.domain.Convenio;

import java.io.Serializable;

import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class ContaBancariaService extends CrudService<ContaBancaria, Long> {
    private static final String CONTA_BANCARIA = "contaBancaria";

    private final ContextService contextService;

    public ContaBancariaService(ContextService contextService) {
        this.contextService = contextService;
    }

    /**
     * Pages the contaArrecadacao accounts of the principal entidade that at least one convênio of
     * the same entidade uses. search is an RSQL filter parsed on its own and ANDed; an empty
     * string adds no filter, and it must not be null.
     */
    public Page<ContaBancaria> findByVinculoConvenio(String search, Pageable pageable) {
        // Example: entidade principal 3 gives "entidade==3 and contaArrecadacao==true".
        String idClause = String.format("entidade==%d and contaArrecadacao==true", contextService.getEntidadePrincipal());
        Specification<ContaBancaria> rsqlSpec = search.isEmpty() ?
                RsqlUtils.createSpecFrom(getEm(), idClause) :
                RsqlUtils.<ContaBancaria>createSpecFrom(getEm(), idClause).and(RsqlUtils.createSpecFrom(getEm(), search));

        // The lambda is cast to the intersection type Specification & Serializable, so the
        // resulting specification object is serializable. The subquery is correlated: it matches a
        // Convenio with the same entidade whose contaBancaria's contaBancaria attribute equals the
        // outer row's contaBancaria attribute.
        Specification<ContaBancaria> subQuerySpec = (Specification<ContaBancaria> & Serializable) (root, query, criteriaBuilder) -> {
            Subquery<Long> subquery = query.subquery(Long.class);
            // Only existence matters, so the subquery selects the constant 1.
            subquery.select(criteriaBuilder.literal(1L));
            Root<Convenio> subQueryRoot = subquery.from(Convenio.class);
            subquery.where(
                    criteriaBuilder.equal(subQueryRoot.get("entidade"), root.get("entidade")),
                    criteriaBuilder.equal(subQueryRoot.get(CONTA_BANCARIA).get(CONTA_BANCARIA), root.get(CONTA_BANCARIA))
            );
            return criteriaBuilder.exists(subquery);
        };

        // Both the EXISTS condition and the RSQL conditions must hold, and Specification.where
        // only wraps the combined specification.
        Specification<ContaBancaria> fullSpec = Specification.where(subQuerySpec.and(rsqlSpec));

        return getRepository().findAll(fullSpec, pageable);
    }
}
