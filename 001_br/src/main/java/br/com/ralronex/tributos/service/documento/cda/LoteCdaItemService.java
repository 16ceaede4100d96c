package br.com.ralronex.tributos.service.documento.cda;

import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItem;
import br.com.ralronex.tributos.repository.documento.cda.LoteCdaItemRepository;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

import lombok.RequiredArgsConstructor;

/**
 * Items (CDAs) of a lote de certidões de dívida ativa.
 */
@Service
@RequiredArgsConstructor
public class LoteCdaItemService extends CrudService<LoteCdaItem, Long> {

    private final LoteCdaItemRepository loteCdaItemRepository;

    /**
     * Details added to the item point back to it before it is saved.
     */
    @Override
    protected void beforeSave(LoteCdaItem entity, Authentication authentication) {
        super.beforeSave(entity, authentication);
        entity.setChildrenId();
    }

    /**
     * The first totalCdas items of the lote matching the RSQL filter (empty filter: all), in the
     * given order. The filter is parsed on its own and ANDed, so an "or" in it cannot leave the lote.
     */
    public Page<LoteCdaItem> findLoteCdaItem(Long idLote, String search, Sort sort, Integer totalCdas) {
        String idClause = String.format("lote.id==%d", idLote);
        Specification<LoteCdaItem> specification = RsqlUtils.createSpecFrom(getEm(), LoteCdaItem.class, idClause);
        if (!search.isEmpty()) {
            specification = specification.and(RsqlUtils.createSpecFrom(getEm(), LoteCdaItem.class, search));
        }
        return loteCdaItemRepository.findAll(specification, PageRequest.of(0, totalCdas, sort));
    }

    public Long getNextItemSequenceByLoteId(Long idLote) {
        return loteCdaItemRepository.getNextItemSequenceByLoteId(idLote);
    }

    /**
     * The item of the lote that already holds the débito, or null.
     */
    public LoteCdaItem findByIdLoteAndIdDebito(Long idLote, Long idDebito) {
        return loteCdaItemRepository.findByIdLoteAndIdDebito(idLote, idDebito).stream().findFirst().orElse(null);
    }

    /**
     * The item of the lote for the cadastro geral, or null.
     */
    public LoteCdaItem findByIdLoteAndIdCadastroGeral(Long idLote, Long idCadastroGeral) {
        return loteCdaItemRepository.findByIdLoteAndIdCadastroGeral(idLote, idCadastroGeral).stream().findFirst().orElse(null);
    }
}
