package br.com.ralronex.tributos.dto.simam;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One debit installment revenue of the latest balance implantation: the debit key, the revenue
 * (tributo), its original value and the value implanted (valorCorrecao).
 */
@Data
@NoArgsConstructor
public class ImplantacaoSaldoDebitoParcelaDTO {

    private Long idDebito;

    private Long tipoCadastro;

    private Long cadastroGeral;

    private Long exercicio;

    private Long divida;

    private Long subDivida;

    private Long parcela;

    private String tributo;

    private BigDecimal valorOriginal;

    private BigDecimal valorCorrecao;

}
