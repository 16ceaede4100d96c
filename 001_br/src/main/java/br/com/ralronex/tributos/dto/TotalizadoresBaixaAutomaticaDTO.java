/*
 * Builds the totals of an automatic write-off batch in one pass over its detail rows, through the
 * static from factory.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.pagamento.BaixaAutomaticaDetalhe;
import br.com.ralronex.tributos.domain.tipomensagem.ClassificacaoTipoMensagem;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

/**
 * Totais de um lote de baixa automática: quantidade de sequências, valores do arquivo e contagem
 * por situação.
 */
@Data
public class TotalizadoresBaixaAutomaticaDTO {

    private Long quantidade = 0L;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorPago = BigDecimal.ZERO;
    /**
     * EnumMap keeps keys in enum declaration order; a situation with no detail gets no key rather
     * than a zero count.
     */
    private Map<ClassificacaoTipoMensagem, Long> quantidadePorSituacao = new EnumMap<>(ClassificacaoTipoMensagem.class);

    public static TotalizadoresBaixaAutomaticaDTO from(List<BaixaAutomaticaDetalhe> detalhes) {
        TotalizadoresBaixaAutomaticaDTO dto = new TotalizadoresBaixaAutomaticaDTO();
        detalhes.forEach(detalhe -> {
            dto.setQuantidade(dto.getQuantidade() + 1);
            // A null valor or valorPago counts as zero, so a detail with no amounts still adds to
            // quantidade.
            dto.setValor(dto.getValor().add(Objects.requireNonNullElse(detalhe.getValor(), BigDecimal.ZERO)));
            dto.setValorPago(dto.getValorPago().add(Objects.requireNonNullElse(detalhe.getValorPago(), BigDecimal.ZERO)));
            // Details without a situation count in quantidade but under no key, so the map can sum
            // to less than quantidade. Example: three details, one unclassified and two with the
            // same situation, give quantidade 3 and one entry of 2.
            if (Objects.nonNull(detalhe.getSituacao())) {
                dto.getQuantidadePorSituacao().merge(detalhe.getSituacao(), 1L, Long::sum);
            }
        });
        return dto;
    }
}
