package br.com.ralronex.tributos.dto.integracaoboleto.itau;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Calendar of a Pix charge with due date (cobv): due date (yyyy-MM-dd) and the days it stays
 * payable after it.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CalendarioPixItau {
    private String dataDeVencimento;
    private Integer validadeAposVencimento;
}
