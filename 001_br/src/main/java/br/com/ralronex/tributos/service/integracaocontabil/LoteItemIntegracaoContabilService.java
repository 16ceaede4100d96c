/*
 * Reads accounting-integration batch items through the repository and shapes them for the caller.
 * The payment, reversal, rehabilitation and credit-reversal queries are passed straight through.
 * `findItensIntegracao` loads the grouped rows of one batch and turns each into an integration
 * DTO, stamping every row with the movement type the caller supplies.
 */
package br.com.ralronex.tributos.service.integracaocontabil;

import br.com.ralronex.core.service.support.CrudService;
import br.com.ralronex.tributos.domain.integracaocontabil.LoteItemIntegracaoContabil;
import br.com.ralronex.tributos.dto.ClassificacaoTributo;
import br.com.ralronex.tributos.dto.SituacaoLegal;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteItemIntegracaoContabilAgrupadoDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteItemIntegracaoContabilDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteItemPagamentoIntegracaoContabilDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.TipoMovimento;
import br.com.ralronex.tributos.repository.integracaocontabil.LoteItemIntegracaoContabilRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class LoteItemIntegracaoContabilService extends CrudService<LoteItemIntegracaoContabil, Long> {

    /**
     * Repository behind every query here; the service keeps no other state.
     */
    private final LoteItemIntegracaoContabilRepository loteItemIntegracaoContabilRepository;

    public LoteItemIntegracaoContabilService(LoteItemIntegracaoContabilRepository loteItemIntegracaoContabilRepository) {
        this.loteItemIntegracaoContabilRepository = loteItemIntegracaoContabilRepository;
    }

    public List<LoteItemPagamentoIntegracaoContabilDTO> findItensLotePagamento(Long entidade, Long exercicio, Long lote) {
        return loteItemIntegracaoContabilRepository.findItensLotePagamento(entidade, exercicio, lote);
    }

    public List<LoteItemPagamentoIntegracaoContabilDTO> findItensEstornoPagamento(LocalDate dataEstorno) {
        return loteItemIntegracaoContabilRepository.findItensEstornoPagamento(dataEstorno);
    }

    public List<LoteItemPagamentoIntegracaoContabilDTO> findItensReabilitacaoPagamento(LocalDate dataReabilitacao) {
        return loteItemIntegracaoContabilRepository.findItensReabilitacaoPagamento(dataReabilitacao);
    }

    public List<LoteItemPagamentoIntegracaoContabilDTO> findItensEstornoCredito(LocalDate dataEstorno) {
        return loteItemIntegracaoContabilRepository.findItensEstornoCredito(dataEstorno);
    }

    /**
     * Maps one DTO per grouped row, keeping repository order, and all rows share the same movement
     * type; an empty batch yields an empty list.
     */
    public List<LoteItemIntegracaoContabilDTO> findItensIntegracao(Long idLote, TipoMovimento tipoMovimento) {
        List<LoteItemIntegracaoContabilAgrupadoDTO> itensAgrupados = loteItemIntegracaoContabilRepository.findItensAgrupados(idLote);

        return itensAgrupados.stream().map(itemAgrupado -> buildItemIntegracao(itemAgrupado, tipoMovimento))
                .collect(Collectors.toList());
    }

    /**
     * Copies the grouped values into a new DTO and translates the raw classification and
     * legal-status codes into their enums.
     */
    private LoteItemIntegracaoContabilDTO buildItemIntegracao(LoteItemIntegracaoContabilAgrupadoDTO itemAgrupado,
                                                              TipoMovimento tipoMovimento) {
        LoteItemIntegracaoContabilDTO item = new LoteItemIntegracaoContabilDTO();
        item.setTributo(itemAgrupado.getTributo());
        // Leading and trailing padding is stripped from the description, so a null description
        // ends in a NullPointerException here.
        item.setDescricaoTributo(itemAgrupado.getDescricaoTributo().trim());
        item.setClassificacao(ClassificacaoTributo.fromValue(itemAgrupado.getClassificacaoTributo()));
        // The legal status arrives as a numeric wrapper and is narrowed to int before the enum
        // lookup.
        item.setSituacaoLegal(SituacaoLegal.fromValue(itemAgrupado.getSituacaoLegal().intValue()));
        item.setTipoMovimento(tipoMovimento);
        item.setTipoTributo(itemAgrupado.getTipoTributo());
        item.setInscrito(itemAgrupado.getInscrito());
        item.setValorTributo(itemAgrupado.getValorTributo());

        // Deduction fields are copied only when the deduction is positive, so they stay unset when
        // it is zero or negative. `compareTo` ignores scale, so 0.00 counts as zero and leaves
        // them unset, while 12.50 copies both the operation type and the value.
        if (itemAgrupado.getValorDeducao().compareTo(BigDecimal.ZERO) > 0) {
            item.setTipoOperacaoDeducao(itemAgrupado.getTipoOperacaoDeducao());
            item.setValorDeducao(itemAgrupado.getValorDeducao());
        }

        return item;
    }
}
