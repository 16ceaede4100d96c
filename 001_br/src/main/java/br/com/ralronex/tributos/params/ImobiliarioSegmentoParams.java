package br.com.ralronex.tributos.params;

import java.math.BigDecimal;

import lombok.Data;

/**
 * A segment of a real-estate cadastro with a new built area, to compute its appraisal again.
 */
@Data
public class ImobiliarioSegmentoParams {
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long sequencia;
    private BigDecimal areaConstruida;
}
