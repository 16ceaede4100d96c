package br.com.ralronex.tributos.dto;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Para a dívida de um débito, a forma de pagamento pedida (nula quando a dívida não a tem) e o
 * convênio do modelo de boleto dela (nulo quando não há).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DividaFormaPagamentoConvenioDTO {

    private Long idDebito;
    private Long divida;
    private Long formaPagamento;
    private Long convenio;

    public boolean hasFormaPagamento() {
        return Objects.nonNull(formaPagamento);
    }

    public boolean hasConvenio() {
        return Objects.nonNull(convenio);
    }
}
