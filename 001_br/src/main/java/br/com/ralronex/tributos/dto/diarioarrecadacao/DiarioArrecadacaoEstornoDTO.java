package br.com.ralronex.tributos.dto.diarioarrecadacao;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * A reversed row of the collection journal: the id of the reversed item, the date and the
 * values.
 */
@Data
public class DiarioArrecadacaoEstornoDTO {
    private Long id;
    private LocalDate dataEstorno;
    private BigDecimal valorTributo;
    private BigDecimal valorDeducao;
}
