package br.com.ralronex.tributos.service.documento.peticao;

import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.documento.peticao.LotePeticaoItem;
import br.com.ralronex.tributos.repository.documento.peticao.LotePeticaoItemRepository;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Items (petições) of a lote de petições.
 */
@Service
@RequiredArgsConstructor
public class LotePeticaoItemService extends CrudService<LotePeticaoItem, Long> {

    private final LotePeticaoItemRepository lotePeticaoItemRepository;

    /**
     * The first totalPeticoes items of the lote matching the RSQL filter (blank: all), in the given
     * order. The filter is parsed on its own and ANDed, so an "or" in it cannot leave the lote.
     */
    public Page<LotePeticaoItem> getItensPeticaoLote(Long idLote, String search, Sort sort, Integer totalPeticoes) {
        String idClause = String.format("lote.id==%d", idLote);
        Specification<LotePeticaoItem> specification = RsqlUtils.createSpecFrom(getEm(), LotePeticaoItem.class, idClause);
        if (StringUtils.isNotBlank(search)) {
            specification = specification.and(RsqlUtils.createSpecFrom(getEm(), LotePeticaoItem.class, search));
        }
        return lotePeticaoItemRepository.findAll(specification, PageRequest.of(0, totalPeticoes, sort));
    }
}
