package br.com.ralronex.tributos.dto.dividaativa;

import java.time.LocalDate;

import lombok.Data;

/**
 * An instalment of a debt in a CDA that has a payment slip not yet due.
 */
@Data
public class DividaAtivaBoletoDebitoDTO {
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long guiaRecolhimento;
    private Long subdivida;
    private Long parcela;
    private Long bloqueto;
    private LocalDate dataVencimento;
}
