package br.com.ralronex.tributos.dto.integracaoboleto.itau;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Amount of a Pix charge with due date (cobv); the API takes the original amount as text with two
 * decimals, e.g. "123.45".
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ValorPixItau {
    private String original;

    public ValorPixItau(BigDecimal valor) {
        this.original = valor.setScale(2, RoundingMode.HALF_EVEN).toPlainString();
    }
}
