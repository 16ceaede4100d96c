package br.com.ralronex.tributos.service.acrescimo.calculo.multa;

import br.com.ralronex.tributos.domain.EntidadeCorrecaoMulta;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Multa comum de mora: o percentual da faixa de dias de atraso configurada na entidade de
 * correção, para a situação (exercício ou dívida ativa/juízo) e para débito parcelado ou não.
 */
public final class CalculoMultaComum {

  private CalculoMultaComum() {
  }

  /**
   * Percentual da faixa em que caem os dias de atraso; zero quando nenhuma faixa os cobre. Se
   * faixas se sobrepõem, vale a de dia inicial maior (a mais específica).
   */
  public static BigDecimal calculaValorMulta(List<EntidadeCorrecaoMulta> faixas, Long diasAtraso,
      Boolean dividaAtivaOrJuizo, Boolean parcelado) {
    if (Objects.isNull(faixas) || Objects.isNull(diasAtraso)) {
      return BigDecimal.ZERO;
    }
    final boolean dividaAtiva = Boolean.TRUE.equals(dividaAtivaOrJuizo);
    final boolean debitoParcelado = Boolean.TRUE.equals(parcelado);
    return faixas.stream()
        .filter(faixa -> dividaAtiva == Boolean.TRUE.equals(faixa.getDividaAtiva()))
        .filter(faixa -> debitoParcelado == Boolean.TRUE.equals(faixa.getParcelado()))
        .filter(faixa -> Objects.nonNull(faixa.getDiaInicial()) && faixa.getDiaInicial() <= diasAtraso)
        .filter(faixa -> Objects.isNull(faixa.getDiaFinal()) || diasAtraso <= faixa.getDiaFinal())
        .max(Comparator.comparing(EntidadeCorrecaoMulta::getDiaInicial))
        .map(EntidadeCorrecaoMulta::getPercentual)
        .orElse(BigDecimal.ZERO);
  }

}
