package br.com.ralronex.tributos.dto.integracaoboleto.sicoob;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.validation.constraints.NotEmpty;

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
public class CalendarioCobrancaPixSicoob {
    @NotEmpty(message = "A data de vencimento da cobrança deve ser informada")
    private String dataDeVencimento;
    private Integer validadeAposVencimento;
}
