/*
 * Holds one reversal record of a collection credit under validation, with its counts and previous
 * reversal number, and turns them into yes/no checks.
 */
package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EstornoArrecadacaoCreditoValidacao {

    private Long idTceArrTipoCreditoEst;
    private Long nrEstorno;
    private Long nrAnoEstorno;
    private BigDecimal vlEstorno;
    private Long nrArrecadacao;
    private Long nrAnoArrecadacao;
    private Long arrecadacaoNrArrecadacao;
    private Long arrecadacaoNrAnoArrecadacao;
    private Long qtRegistros;
    private Long qtEstornos;
    private Long nrEstornoAnterior;

    public boolean isDuplicado() {
        return qtRegistros > 1L;
    }

    /**
     * A reversal continues the sequence only if it is exactly one above the previous number: for
     * example, 5 after 4 passes, and 6 after 4 fails.
     */
    public boolean isSequencial() {
        return nrEstorno - nrEstornoAnterior == 1L;
    }

    /**
     * Both the number and the year must be present and match the linked collection's values.
     */
    public boolean isArrecadacaoValida() {
        return nrArrecadacao != null && nrArrecadacao.equals(arrecadacaoNrArrecadacao)
            && nrAnoArrecadacao != null && nrAnoArrecadacao.equals(arrecadacaoNrAnoArrecadacao);
    }

    public boolean isEstornoUnico() {
        return qtEstornos == 1L;
    }

    /**
     * Only the collection year is compared with the work date's year. The month and day are
     * ignored.
     */
    public boolean isEstornoDeArrecadacaoDoPeriodoDeTrabalho(LocalDate dataTrabalho) {
        return nrAnoArrecadacao != null && nrAnoArrecadacao.compareTo((long) dataTrabalho.getYear()) == 0;
    }
}
