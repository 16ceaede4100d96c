package br.com.ralronex.tributos.dto.parcelamento;

import lombok.Data;

/**
 * The stored contract file of an instalment plan: its path in the file store and a signed URL.
 */
@Data
public class ImprimirContratoDTO {
    private String urlContrato;
    private String fullPath;
}
