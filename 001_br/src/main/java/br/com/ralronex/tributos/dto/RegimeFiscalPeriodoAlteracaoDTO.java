/*
 * Flattens a regime-fiscal period into the regime's id and its date range, the shape used when a
 * registration is changed.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.mobiliario.RegimeFiscalPeriodo;

import java.time.LocalDate;

import lombok.Data;

/**
 * Período de um regime fiscal na alteração cadastral, com o id do regime.
 */
@Data
public class RegimeFiscalPeriodoAlteracaoDTO {

    private Long regimeFiscal;
    private LocalDate dataInicial;
    private LocalDate dataFinal;

    public static RegimeFiscalPeriodoAlteracaoDTO from(RegimeFiscalPeriodo regimeFiscalPeriodo) {
        RegimeFiscalPeriodoAlteracaoDTO dto = new RegimeFiscalPeriodoAlteracaoDTO();
        // Only the regime id is kept, so the period must have a non-null regime; the period's own
        // id is not carried over.
        dto.setRegimeFiscal(regimeFiscalPeriodo.getRegimeFiscal().getId());
        dto.setDataInicial(regimeFiscalPeriodo.getDataInicial());
        dto.setDataFinal(regimeFiscalPeriodo.getDataFinal());
        return dto;
    }
}
