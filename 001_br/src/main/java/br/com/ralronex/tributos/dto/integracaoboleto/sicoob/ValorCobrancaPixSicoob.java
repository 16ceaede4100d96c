package br.com.ralronex.tributos.dto.integracaoboleto.sicoob;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Amounts of a Pix charge with due date (cobv) as text, e.g. "123.45"; only original is
 * required.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ValorCobrancaPixSicoob {
    @NotEmpty(message = "O valor original da cobrança deve ser informado")
    private String original;
    private String multa;
    private String juros;
    private String abatimento;
    private String desconto;
}
