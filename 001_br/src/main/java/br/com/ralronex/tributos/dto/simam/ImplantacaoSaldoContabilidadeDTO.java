package br.com.ralronex.tributos.dto.simam;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One item of the latest balance implantation control sent to accounting: the debit installment
 * revenue, its legal situation (0 = not inscribed in active debt) with its label, the value and
 * dates, and the classification of the revenue type.
 */
@Data
@NoArgsConstructor
public class ImplantacaoSaldoContabilidadeDTO {

    private Long idDebitoParcelaReceita;

    private Long situacaoLegal;

    private String situacaoLegalDescricao;

    private String situacaoDebito;

    private BigDecimal valor;

    private LocalDate dataLancamento;

    private LocalDate dataSituacao;

    private LocalDate dataDividaAtiva;

    private Long classificacaoReceita;

    private String classificacaoReceitaDescricao;

    private Boolean tributavel;

    private String receita;

}
