package br.com.ralronex.tributos.dto.dividaativa;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * An instalment of a debt that can be registered in a book of the active debt, as the book query
 * selects it (values summed over its revenues).
 */
@Data
public class GeraLivroDebitoParcelaDTO {
    private Long idDebito;
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long idCadastroGeral;
    private Long divida;
    private String descricaoDivida;
    private Long idDivida;
    private Long subDivida;
    private Long parcela;
    private Long situacaoDebito;
    private LocalDate dataVencimento;
    private LocalDate dataLancamento;
    private LocalDate dataPrimeiraParcela;
    private LocalDate minDataVencimentoParcela;
    private Integer situacaoLegal;
    private Long formaCorrecao;
    private Long pessoa;
    private String pessoaNome;
    private String cnpjCpf;
    private Boolean parcelado;
    private Boolean reparcelado;
    private BigDecimal valor = BigDecimal.ZERO;
}
