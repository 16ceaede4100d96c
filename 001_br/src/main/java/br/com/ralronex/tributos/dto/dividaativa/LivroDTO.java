/*
 * Flattens a Livro entity through the static of factory. The three parts of its composite id
 * (entidade, exercicio, livro) become separate fields. The dates, the instalment flag, the user
 * and the totals are copied unchanged.
 */
package br.com.ralronex.tributos.dto.dividaativa;

import br.com.ralronex.tributos.domain.Livro;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * A book of the active debt (livro de dívida ativa) by its key, with its filters and totals.
 */
@Data
public class LivroDTO {
    private Long entidade;
    private Long exercicio;
    /**
     * This is the book number within its entidade and exercicio, taken from the composite id.
     */
    private Long livro;
    private LocalDate dataInclusao;
    private LocalDate dataVencimentoInicial;
    private LocalDate dataVencimentoFinal;
    private Long numeroRegistroFolha;
    private Boolean englobaParcelas;
    private String usuario;
    private BigDecimal valorTotalOriginal;
    private BigDecimal valorTotalJuros;
    private BigDecimal valorTotalMulta;
    private BigDecimal valorTotalCorrecao;
    private BigDecimal valorTotal;

    public static LivroDTO of(Livro livro) {
        LivroDTO dto = new LivroDTO();
        // livro.getId() must not be null, since all three key fields are read from it.
        dto.setEntidade(livro.getId().getEntidade());
        dto.setExercicio(livro.getId().getExercicio());
        dto.setLivro(livro.getId().getLivro());
        dto.setDataInclusao(livro.getDataInclusao());
        dto.setDataVencimentoInicial(livro.getDataVencimentoInicial());
        dto.setDataVencimentoFinal(livro.getDataVencimentoFinal());
        dto.setNumeroRegistroFolha(livro.getNumeroRegistroFolha());
        dto.setEnglobaParcelas(livro.getEnglobaParcelas());
        dto.setUsuario(livro.getUsuario());
        dto.setValorTotalOriginal(livro.getValorTotalOriginal());
        dto.setValorTotalJuros(livro.getValorTotalJuros());
        dto.setValorTotalMulta(livro.getValorTotalMulta());
        dto.setValorTotalCorrecao(livro.getValorTotalCorrecao());
        // valorTotal is copied as the entity stores it; it is not recomputed here from the four
        // partial totals.
        dto.setValorTotal(livro.getValorTotal());
        return dto;
    }
}
