package br.com.ralronex.tributos.dto.atendimento;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dashboard block of the attendance: total open value and whether any instalment is overdue.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AtendimentoInformacaoDashDebitoDTO {
    private BigDecimal valor = BigDecimal.ZERO;
    private Boolean vencido = Boolean.FALSE;
}
