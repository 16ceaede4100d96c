package br.com.ralronex.tributos.dto.simam;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Balance of one SIM-AM credit in the period: the balance at the start of the year up to the
 * period, the movements of the period (launch, monetary update, deduction, collection, inscription
 * in active debt and their reversals netted) and the final balance.
 */
@Data
@NoArgsConstructor
public class ConsultaSaldoCreditoDTO {

    private Long nrCredito;

    private Long nrAnoCredito;

    private Long idTipoCredito;

    private String descricaoTipoCredito;

    private Long tipoCadastro;

    private Long cadastroGeral;

    private BigDecimal saldoInicial = BigDecimal.ZERO;

    private BigDecimal valorLancamento = BigDecimal.ZERO;

    private BigDecimal valorAtualizacao = BigDecimal.ZERO;

    private BigDecimal valorDeducao = BigDecimal.ZERO;

    private BigDecimal valorArrecadacao = BigDecimal.ZERO;

    private BigDecimal valorInscricao = BigDecimal.ZERO;

    private BigDecimal saldoFinal = BigDecimal.ZERO;

}
