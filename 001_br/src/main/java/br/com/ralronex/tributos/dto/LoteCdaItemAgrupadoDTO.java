package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.documento.cda.LoteCdaItemDetalhe;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Parcela de um item de lote de CDA com os valores dos seus tributos somados. A igualdade usa só a
 * parcela (exercício, dívida, subdívida e número), para agrupar os detalhes.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = {"exercicio", "divida", "subDivida", "parcela"})
public class LoteCdaItemAgrupadoDTO {

    private Long exercicio;
    private Long divida;
    private Long subDivida;
    private Long parcela;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;

    /**
     * Só a parcela do detalhe, com valores zerados: a chave e o ponto de partida da soma.
     */
    public static LoteCdaItemAgrupadoDTO ofWithoutValues(LoteCdaItemDetalhe detalhe) {
        DebitoParcelaTributo parcelaTributo = detalhe.getParcelaTributo();
        LoteCdaItemAgrupadoDTO dto = new LoteCdaItemAgrupadoDTO();
        dto.setExercicio(parcelaTributo.getExercicio());
        dto.setDivida(parcelaTributo.getDivida());
        dto.setSubDivida(parcelaTributo.getSubDivida());
        dto.setParcela(parcelaTributo.getParcela());
        return dto;
    }

    public static LoteCdaItemAgrupadoDTO of(LoteCdaItemDetalhe detalhe) {
        LoteCdaItemAgrupadoDTO dto = ofWithoutValues(detalhe);
        dto.setValor(detalhe.getValor());
        dto.setValorJuros(detalhe.getValorJuros());
        dto.setValorMulta(detalhe.getValorMulta());
        dto.setValorCorrecao(detalhe.getValorCorrecao());
        return dto;
    }

    public BigDecimal getValorTotal() {
        return valor.add(valorJuros).add(valorMulta).add(valorCorrecao);
    }
}
