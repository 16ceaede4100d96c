/*
 * Turns the rules of a special late-payment fine into one percentage. The service gets the days of
 * delay once from DiaUtilService, then each rule adds its own share, capped by that rule's
 * maximum.
 */
package br.com.ralronex.tributos.service.acrescimo.calculo.multa;

import static lombok.AccessLevel.PRIVATE;

import br.com.ralronex.tributos.domain.EntidadeCorrecaoMultaEspecial;
import br.com.ralronex.tributos.domain.Feriado;
import br.com.ralronex.tributos.domain.MultaDiasCorrecao;
import br.com.ralronex.tributos.service.DiaUtilService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Service;

/**
 * Multa especial de mora: percentual diário por dia de atraso além da carência, limitado ao
 * percentual máximo de cada regra. Com mais de uma regra, os percentuais se somam.
 */
@Service
@AllArgsConstructor
@FieldDefaults(level = PRIVATE, makeFinal = true)
public class CalculoMultaEspecialService {

  DiaUtilService diaUtilService;

  public BigDecimal calculaValorMultaEspecial(List<EntidadeCorrecaoMultaEspecial> regras,
      LocalDate dataVencimento, LocalDate dataReferencia, MultaDiasCorrecao multaDias,
      List<Feriado> feriados) {
    // A null or empty rule list returns zero before DiaUtilService is asked for the delay.
    if (Objects.isNull(regras) || regras.isEmpty()) {
      return BigDecimal.ZERO;
    }
    final Long diasAtraso = diaUtilService.countDiasAtraso(dataVencimento, dataReferencia,
        multaDias, feriados);
    BigDecimal percentual = BigDecimal.ZERO;
    for (EntidadeCorrecaoMultaEspecial regra : regras) {
      final long carencia = Objects.isNull(regra.getDiasCarencia()) ? 0L : regra.getDiasCarencia();
      // Example: 25 days late with 5 days of grace leave 20 chargeable days. A null grace counts
      // as 0.
      final long dias = diasAtraso - carencia;
      // A delay still inside the grace, or a rule with no daily rate, adds nothing.
      if (dias <= 0 || Objects.isNull(regra.getPercentualDiario())) {
        continue;
      }
      // At 0.33 per day, 20 days give 6.60. A maximum of 5 replaces that with 5, and a null
      // maximum leaves it uncapped.
      BigDecimal percentualRegra = regra.getPercentualDiario().multiply(BigDecimal.valueOf(dias));
      if (Objects.nonNull(regra.getPercentualMaximo())
          && percentualRegra.compareTo(regra.getPercentualMaximo()) > 0) {
        percentualRegra = regra.getPercentualMaximo();
      }
      // The cap applies per rule, so the sum over several rules can exceed any single maximum.
      percentual = percentual.add(percentualRegra);
    }
    return percentual;
  }

}
