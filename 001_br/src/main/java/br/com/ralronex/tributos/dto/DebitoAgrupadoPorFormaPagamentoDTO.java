package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Débito e a forma de pagamento em que o carnê deve ser gerado. tipoFormaPagamento é o código do
 * TipoFormaPagamento.
 */
@Data
@NoArgsConstructor
public class DebitoAgrupadoPorFormaPagamentoDTO {

    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long divida;
    private Long subDivida;
    private Long formaPagamento;
    private String descricaoFormaPagamento;
    private String tipoFormaPagamento;
    private BigDecimal valorTotal;

}
