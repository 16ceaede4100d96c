package br.com.ralronex.tributos.dto.dividaativa;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * A revenue of an instalment registered in a book of the active debt, as the book query selects
 * it; the surcharges are computed afterwards. novaSubDivida is set when the instalments are merged
 * into a new debt.
 */
@Data
public class GeraLivroDebitoParcelaTributoDTO {
    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long idCadastroGeral;
    private Long divida;
    private String descricaoDivida;
    private Long idDivida;
    private String tipoDivida;
    private Long subDivida;
    private Long novaSubDivida;
    private Long parcela;
    private Long situacaoDebito;
    private String tributo;
    private Long idDebitoParcelaTributo;
    private LocalDate dataVencimento;
    private LocalDate dataLancamento;
    private LocalDate dataPrimeiraParcela;
    private LocalDate minDataVencimentoParcela;
    private Integer situacaoLegal;
    private Long formaCorrecao;
    private Long pessoa;
    private String pessoaNome;
    private String cnpjCpf;
    private Boolean parcelado = Boolean.FALSE;
    private Boolean reparcelado = Boolean.FALSE;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
}
