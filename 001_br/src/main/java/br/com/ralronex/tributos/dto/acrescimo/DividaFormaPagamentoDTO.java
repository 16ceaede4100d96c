/*
 * Copies a payment-form entity into a detached DTO through the static of factory, reducing the
 * payment form to its id and copying the per-revenue list.
 */
package br.com.ralronex.tributos.dto.acrescimo;

import br.com.ralronex.tributos.domain.DividaFormaPagamento;
import br.com.ralronex.tributos.domain.DividaFormaPagamentoTributo;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The payment form of a debt (divida) used by the surcharge calculation: its due date and the
 * discounts per revenue.
 */
@Data
public class DividaFormaPagamentoDTO {
    private Long id;
    private Long entidade;
    private Long exercicio;
    private Long guiaRecolhimento;
    private Long formaPagamento;
    private LocalDate vencimento;
    private LocalDate limiteEmissao;
    private Long validade;
    private List<DividaFormaPagamentoTributo> formasPagamentoTributo = new ArrayList<>();

    /**
     * entity must be non-null, since every line reads from it.
     */
    public static DividaFormaPagamentoDTO of(DividaFormaPagamento entity) {
        DividaFormaPagamentoDTO dto = new DividaFormaPagamentoDTO();
        dto.setId(entity.getId());
        dto.setEntidade(entity.getEntidade());
        dto.setExercicio(entity.getExercicio());
        dto.setGuiaRecolhimento(entity.getGuiaRecolhimento());
        // A missing payment form gives a null id instead of a NullPointerException.
        dto.setFormaPagamento(entity.getFormaPagamento() == null ? null : entity.getFormaPagamento().getId());
        dto.setVencimento(entity.getVencimento());
        dto.setLimiteEmissao(entity.getLimiteEmissao());
        dto.setValidade(entity.getValidade());
        // The new ArrayList means adding or removing items on the DTO's list leaves the entity's
        // collection unchanged; the elements are still the same entity objects.
        dto.setFormasPagamentoTributo(new ArrayList<>(entity.getFormasPagamentoTributo()));
        return dto;
    }
}
