package br.com.ralronex.tributos.dto;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Pedido de boleto de cota única de um débito na forma de pagamento escolhida.
 */
@Data
public class GeraBoletoPorFormaPagamentoDTO {

    @NotNull
    private Long idDebito;
    @NotNull
    private Long formaPagamento;

}
