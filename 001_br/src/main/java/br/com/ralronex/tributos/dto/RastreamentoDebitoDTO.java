/*
 * Holds one debt's data, with flags defaulting to false and value to zero, and derives overdue or
 * upcoming status by comparing the due date with today's date.
 */
package br.com.ralronex.tributos.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RastreamentoDebitoDTO {
    private Long entidade;
    private Long exercicio;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long divida;
    private Long subDivida;
    private LocalDate dataVencimento;
    private Long idContencioso;
    private Boolean recursoAdministrativo = false;
    private BigDecimal valor = BigDecimal.ZERO;
    private Boolean parcelado = false;
    private Boolean reparcelado = false;


    /**
     * Overdue only when a due date exists and today is strictly after it, so a debt due today is
     * not overdue.
     */
    public Boolean getVencido() {
        return Optional.ofNullable(dataVencimento)
                .map(this::isExpired)
                .orElse(false);
    }

    /**
     * Plain negation, so a debt with no due date counts as upcoming.
     */
    public Boolean getAVencer() {
        return !getVencido();
    }

    private Boolean isExpired(LocalDate dataVencimento) {
        return LocalDate.now().isAfter(dataVencimento);
    }

    /**
     * A null flag set through a setter throws here on unboxing.
     */
    public Boolean existeParcelamento() {
        return this.parcelado || this.reparcelado;
    }
}
