package br.com.ralronex.tributos.dto.simam;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Balance of one SIM-AM active debt in the period: the balance at the start of the year up to the
 * period, the movements of the period (inscription, monetary update, deduction, collection and
 * their reversals netted) and the final balance.
 */
@Data
@NoArgsConstructor
public class ConsultaSaldoDividaDTO {

    private Long nrDivida;

    private Long nrAnoDivida;

    private Long nrCredito;

    private Long nrAnoCredito;

    private Long idTipoCredito;

    private String descricaoTipoCredito;

    private Long tipoCadastro;

    private Long cadastroGeral;

    private BigDecimal saldoInicial = BigDecimal.ZERO;

    private BigDecimal valorInscricao = BigDecimal.ZERO;

    private BigDecimal valorAtualizacao = BigDecimal.ZERO;

    private BigDecimal valorDeducao = BigDecimal.ZERO;

    private BigDecimal valorArrecadacao = BigDecimal.ZERO;

    private BigDecimal saldoFinal = BigDecimal.ZERO;

}
