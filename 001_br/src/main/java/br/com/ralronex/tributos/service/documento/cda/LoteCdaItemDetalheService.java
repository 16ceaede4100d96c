package br.com.ralronex.tributos.service.documento.cda;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemDetalhe;
import br.com.ralronex.tributos.repository.documento.cda.LoteCdaItemDetalheRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Details (debt parcel taxes) of the items of a lote de CDA.
 */
@Service
@RequiredArgsConstructor
public class LoteCdaItemDetalheService extends CrudService<LoteCdaItemDetalhe, Long> {

    private final LoteCdaItemDetalheRepository loteCdaItemDetalheRepository;

    @Transactional
    public List<LoteCdaItemDetalhe> saveAll(List<LoteCdaItemDetalhe> detalhes) {
        return loteCdaItemDetalheRepository.saveAll(detalhes);
    }

    /**
     * The detail of the lote item whose certidão holds the item, for the same parcel and tributo;
     * null when the certidão was not generated from a lote.
     */
    public LoteCdaItemDetalhe findByDocumentoItemDividaAtiva(DocumentoItemDividaAtiva item) {
        return loteCdaItemDetalheRepository.findByDocumentoItemDividaAtiva(
                item.getId().getEntidade(),
                item.getExercicioDebito(),
                item.getTipoCadastro(),
                item.getCadastroGeral(),
                item.getCodigoDivida(),
                item.getSubDivida(),
                item.getParcela(),
                item.getTributo(),
                item.getDocumento().getId());
    }
}
