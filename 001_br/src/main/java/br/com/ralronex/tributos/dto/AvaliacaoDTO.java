package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Laudo de avaliação ou ITBI de um imóvel, com a data e o valor da transação ou avaliação.
 */
@Data
public class AvaliacaoDTO {

    private Long id;
    private LocalDate dataLancamento;
    private BigDecimal valorTransacaoAvaliacao;

}
