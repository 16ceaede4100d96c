/*
 * Holds one instalment of a simulated plan; both totals are recomputed on each call by summing the
 * per-revenue entries in parcelaReceita, so they follow later changes to that list.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One instalment of a simulated instalment plan with its values per revenue.
 */
@Data
public class ParcelaParcelamentoDTO {
    private Long parcela;
    private LocalDate dataVencimento;
    private List<ParcelamentoTributoDTO> parcelaReceita = new ArrayList<>();

    /**
     * Each entry's total already subtracts its discount; an empty list yields zero.
     */
    public BigDecimal getValorTotal() {
        return parcelaReceita.stream().map(ParcelamentoTributoDTO::getValorTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal getValorAVista() {
        return parcelaReceita.stream().map(ParcelamentoTributoDTO::getValorAVista).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
