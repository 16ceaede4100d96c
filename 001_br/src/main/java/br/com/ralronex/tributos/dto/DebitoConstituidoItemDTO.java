package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Tributo de parcela de débito constituído, como a consulta de débitos o lê (uma linha por
 * tributo). Os valores de acréscimo vêm zerados e são calculados depois; valorLiquido recebe o
 * total calculado.
 */
@Data
public class DebitoConstituidoItemDTO {

    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long pessoa;
    private String nomePessoa;
    private Long divida;
    private Long subDivida;
    private Long parcela;
    private Long idDebitoTributo;
    private String tributo;
    private Long tipoTributo;
    private String tipoTributoDescricao;
    private LocalDate dataPrimeiraParcela;
    private LocalDate dataLancamento;
    private LocalDate dataVencimento;
    private Long situacaoLegal;
    private Long formaCorrecao;
    private Boolean parcelado = Boolean.FALSE;
    private Boolean reparcelado = Boolean.FALSE;
    private Long tipoSituacaoParcela;
    private String situacaoDebitoDescricao;
    private String situacaoDebitoSigla;
    private BigDecimal valorOriginal = BigDecimal.ZERO;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorLiquido = BigDecimal.ZERO;

}
