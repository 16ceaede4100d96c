package br.com.ralronex.tributos.dto;

import lombok.Data;

/**
 * Chave do débito cujas formas de pagamento de cota única são procuradas.
 */
@Data
public class FiltroFormaPagamentoRequestDTO {

    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long divida;
    private Long subdivida;

}
