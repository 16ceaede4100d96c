package br.com.ralronex.tributos.dto.parcelamento;

import java.time.LocalDate;

import lombok.Data;

/**
 * A reversal of an instalment plan, as listed in the plan summary.
 */
@Data
public class EstornoParcelamentoRowDTO {
    private Long id;
    private Long idParcelamento;
    private LocalDate dataEstorno;
    private String usuario;
    private String motivo;
    private Boolean desfeito;
}
