/*
 * Converts one DocumentoItemDividaAtiva into a flat item and tolerates missing parts: a null id or
 * livro leaves those fields null, and any null amount becomes zero before the total is added up.
 * The four amounts and the total also default to zero, so a DTO filled through setters starts from
 * zero rather than null.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Item de uma certidão de dívida ativa: o tributo da parcela inscrita, o livro em que está e os
 * valores. valorTotal é o valor mais juros, multa e correção.
 */
@Data
@NoArgsConstructor
public class DocumentoDividaAtivaDTO {

    private Long sequenciaItem;
    private Long exercicioDebito;
    private Long divida;
    private Long subDivida;
    private Long parcela;
    private String tributo;
    private Long exercicioLivro;
    private Long livro;
    private Long numeroFolha;
    private Long numeroInscricao;
    private BigDecimal valor = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorTotal = BigDecimal.ZERO;

    public static DocumentoDividaAtivaDTO from(DocumentoItemDividaAtiva item) {
        DocumentoDividaAtivaDTO dto = new DocumentoDividaAtivaDTO();
        // Only the sequence is taken from the composite id; without an id, sequenciaItem stays
        // null.
        Optional.ofNullable(item.getId()).ifPresent(id -> dto.setSequenciaItem(id.getSequenciaItem()));
        dto.setExercicioDebito(item.getExercicioDebito());
        dto.setDivida(item.getCodigoDivida());
        dto.setSubDivida(item.getSubDivida());
        dto.setParcela(item.getParcela());
        dto.setTributo(item.getTributo());
        // Both exercicioLivro and livro come from the livro's id, so they are either set together
        // or both left null.
        Optional.ofNullable(item.getLivro()).map(livro -> livro.getId()).ifPresent(livroId -> {
            dto.setExercicioLivro(livroId.getExercicio());
            dto.setLivro(livroId.getLivro());
        });
        dto.setNumeroFolha(item.getNumeroFolha());
        dto.setNumeroInscricao(item.getNumeroInscricao());
        dto.setValor(zeroIfNull(item.getValor()));
        dto.setValorJuros(zeroIfNull(item.getValorJuros()));
        dto.setValorMulta(zeroIfNull(item.getValorMulta()));
        dto.setValorCorrecao(zeroIfNull(item.getValorCorrecao()));
        // Adds the already normalized values, so no operand is null. Example: valor 100.00, juros
        // 2.00, multa null and correção 1.50 give valorTotal 103.50.
        dto.setValorTotal(dto.getValor().add(dto.getValorJuros()).add(dto.getValorMulta()).add(dto.getValorCorrecao()));
        return dto;
    }

    private static BigDecimal zeroIfNull(BigDecimal valor) {
        return Objects.requireNonNullElse(valor, BigDecimal.ZERO);
    }
}
