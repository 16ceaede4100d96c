package br.com.ralronex.tributos.domain;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Um tributo de parcela de débito do rol, com os acréscimos lá gravados (valor atualizado,
 * correção, multa e juros), usado para conferir o cálculo de acréscimos.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RolDividaTributoDTO {

    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long divida;
    private Long parcela;
    private String tributo;
    private LocalDate dataLancamento;
    private LocalDate dataVencimento;
    private Long formaCorrecao;
    private Long situacaoLegal;
    private Boolean parcelado;
    private BigDecimal valor;
    private BigDecimal valorAtualizado;
    private BigDecimal valorCorrecao;
    private BigDecimal valorMulta;
    private BigDecimal valorJuros;

}
