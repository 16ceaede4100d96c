package br.com.ralronex.tributos.dto.boleto;

import java.math.BigDecimal;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Request to apply a discount to the debts of a special slip: how (fixed value, percentage of one
 * component, or clearing the discounts) and the value or percentage.
 */
@Data
public class BoletoEspecialDescontoDTO {

    @NotNull
    @Valid
    private BoletoEspecialDTO dadosBoleto;
    private TipoDesconto tipoDesconto;
    private BigDecimal valorDesconto = BigDecimal.ZERO;

    public enum TipoDesconto {
        ZERAR_DESCONTO,
        VALOR_FIXO,
        PORCENTAGEM_PRINCIPAL,
        PORCENTAGEM_JUROS,
        PORCENTAGEM_MULTA,
        PORCENTAGEM_CORRECAO
    }
}
