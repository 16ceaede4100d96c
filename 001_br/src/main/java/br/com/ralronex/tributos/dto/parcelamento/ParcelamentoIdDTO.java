package br.com.ralronex.tributos.dto.parcelamento;

import lombok.Data;

/**
 * Row holding only the id of an instalment plan.
 */
@Data
public class ParcelamentoIdDTO {
    private Long idParcelamento;
}
