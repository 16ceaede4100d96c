/*
 * One listing row of a patrimonial integration. Unlike the accounting view it carries no items,
 * only a stored total that starts at zero until the query sets it.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * A patrimonial integration as listed in searches, with its total.
 */
@Data
public class IntegracaoPatrimonialDTO {
    private Long id;
    private LocalDate dataMovimento;
    private SituacaoIntegracaoContabil situacaoIntegracaoPatrimonial;
    private LocalDateTime dataSolicitacaoIntegracao;
    private String usuarioCpfCnpjIntegracao;
    private LocalDateTime dataEstornoIntegracao;
    private String usuarioCpfCnpjEstornoIntegracao;
    private BigDecimal valorTotal = BigDecimal.ZERO;
}
