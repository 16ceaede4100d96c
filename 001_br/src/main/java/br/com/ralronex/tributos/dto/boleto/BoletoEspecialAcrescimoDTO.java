package br.com.ralronex.tributos.dto.boleto;

import java.time.LocalDate;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Request to compute the surcharges of the debts of a special slip as of a reference date.
 */
@Data
public class BoletoEspecialAcrescimoDTO {
    @NotNull
    @Valid
    private BoletoEspecialDTO dadosBoleto;
    @NotNull
    private LocalDate dataReferencia;
}
