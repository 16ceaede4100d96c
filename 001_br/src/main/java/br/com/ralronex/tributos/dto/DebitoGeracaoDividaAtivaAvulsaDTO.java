package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tributo de uma parcela em dívida ativa, com o livro em que está inscrito e os dados da dívida,
 * que vira um item da certidão avulsa. Os valores são recalculados na data de referência.
 */
@Data
@NoArgsConstructor
public class DebitoGeracaoDividaAtivaAvulsaDTO {

    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long pessoa;
    private Long guiaRecolhimento;
    private Long subDivida;
    private Long parcela;
    private String receita;

    private Long dividaId;
    private String tipoguiarecolhimento;
    private String apelido;
    private Boolean inativo;

    private Long livro;
    private Long exercicioLivro;
    private Long numeroFolha;
    private Long numeroInscricao;

    private LocalDate dataLancamento;
    private LocalDate dataPrimeiraParcela;
    private LocalDate dataVencimento;
    private Long formaCorrecao;
    private Boolean parcelado = Boolean.FALSE;
    private SituacaoLegal situacaoLegal;

    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;

}
