/*
 * Builds the totals once, in the list constructor, by summing each of the seven amount columns
 * over the given items with one shared helper; the no-arg constructor leaves an empty list and
 * zero totals. After construction the totals are plain fields, so changing the list or its items
 * later does not update them.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Débitos em aberto com os totais de cada coluna de valores somados sobre a lista.
 */
@Data
@NoArgsConstructor
public class DebitosEmAbertoComTotalizadorDTO {

    private List<DebitoEmAbertoDTO> debitos = new ArrayList<>();
    private BigDecimal valorPrincipal = BigDecimal.ZERO;
    private BigDecimal valorJuros = BigDecimal.ZERO;
    private BigDecimal valorMulta = BigDecimal.ZERO;
    private BigDecimal valorCorrecao = BigDecimal.ZERO;
    private BigDecimal valorAcrescimos = BigDecimal.ZERO;
    private BigDecimal valorDescontos = BigDecimal.ZERO;
    private BigDecimal valorTotal = BigDecimal.ZERO;

    /**
     * Stores the list as given, not a copy. Example: two items with valorPrincipal 10.00 and 5.50
     * give valorPrincipal 15.50; an empty list gives zero for every total.
     */
    public DebitosEmAbertoComTotalizadorDTO(List<DebitoEmAbertoDTO> debitos) {
        this.debitos = debitos;
        this.valorPrincipal = somar(debitos, DebitoEmAbertoDTO::getValorPrincipal);
        this.valorJuros = somar(debitos, DebitoEmAbertoDTO::getValorJuros);
        this.valorMulta = somar(debitos, DebitoEmAbertoDTO::getValorMulta);
        this.valorCorrecao = somar(debitos, DebitoEmAbertoDTO::getValorCorrecao);
        this.valorAcrescimos = somar(debitos, DebitoEmAbertoDTO::getValorAcrescimos);
        this.valorDescontos = somar(debitos, DebitoEmAbertoDTO::getValorDescontos);
        this.valorTotal = somar(debitos, DebitoEmAbertoDTO::getValorTotal);
    }

    /**
     * Starts the reduction from BigDecimal.ZERO; a null amount in any item makes BigDecimal.add
     * throw NullPointerException.
     */
    private static BigDecimal somar(List<DebitoEmAbertoDTO> debitos, Function<DebitoEmAbertoDTO, BigDecimal> valor) {
        return debitos.stream().map(valor).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
