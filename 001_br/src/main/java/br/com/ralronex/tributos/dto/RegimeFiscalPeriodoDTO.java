/*
 * Copies a regime-fiscal period into a transfer object that keeps the period's own id and the
 * whole regime object, unlike RegimeFiscalPeriodoAlteracaoDTO, which keeps only the regime id.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.mobiliario.RegimeFiscal;
import br.com.ralronex.tributos.domain.mobiliario.RegimeFiscalPeriodo;

import java.time.LocalDate;

import lombok.Data;

/**
 * Período em que um cadastro esteve num regime fiscal.
 */
@Data
public class RegimeFiscalPeriodoDTO {

    private Long id;
    private RegimeFiscal regimeFiscal;
    private LocalDate dataInicial;
    private LocalDate dataFinal;

    public static RegimeFiscalPeriodoDTO from(RegimeFiscalPeriodo regimeFiscalPeriodo) {
        RegimeFiscalPeriodoDTO dto = new RegimeFiscalPeriodoDTO();
        dto.setId(regimeFiscalPeriodo.getId());
        // The setter stores the same regime instance the source period holds, so both refer to one
        // object.
        dto.setRegimeFiscal(regimeFiscalPeriodo.getRegimeFiscal());
        dto.setDataInicial(regimeFiscalPeriodo.getDataInicial());
        dto.setDataFinal(regimeFiscalPeriodo.getDataFinal());
        return dto;
    }
}
