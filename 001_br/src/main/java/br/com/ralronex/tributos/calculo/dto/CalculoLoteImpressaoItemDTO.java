/*
 * Builds the API view of one print-lot item. The item's own fields are always copied; the cadastro
 * identity, debt id, total and carnê fields come from the linked CalculoCadastro and stay null
 * when that link, or its cadastro or debt, is missing.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.domain.CalculoCadastro;
import br.com.ralronex.tributos.calculo.domain.CalculoLoteImpressaoItem;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Data;

/**
 * An item of a print lot: the calculated cadastro, its debt and the carnê generated for it.
 */
@Data
public class CalculoLoteImpressaoItemDTO {

    private Long id;
    private Long idLoteImpressao;
    private Long ordem;
    private Long idCalculoCadastro;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private Long idDebito;
    private BigDecimal valorTotal;
    private Long entidadeCarne;
    private Long exercicioCarne;
    private Long carne;
    private String situacaoCarne;
    private String erroEmissaoBoleto;

    public static CalculoLoteImpressaoItemDTO of(CalculoLoteImpressaoItem item) {
        CalculoLoteImpressaoItemDTO dto = new CalculoLoteImpressaoItemDTO();
        dto.setId(item.getId());
        dto.setIdLoteImpressao(item.getCalculoLoteImpressao().getId());
        dto.setOrdem(item.getOrdem());
        // Read from the item itself, so it is filled even when the CalculoCadastro relation is
        // null.
        dto.setIdCalculoCadastro(item.getIdCalculoCadastro());
        CalculoCadastro calculoCadastro = item.getCalculoCadastro();
        if (Objects.nonNull(calculoCadastro)) {
            if (Objects.nonNull(calculoCadastro.getCadastro())) {
                // Stores the numeric value of the cadastro type enum; a present cadastro must have
                // a type or this throws.
                dto.setTipoCadastro(calculoCadastro.getCadastro().getTipoCadastro().getValue());
                dto.setCadastroGeral(calculoCadastro.getCadastro().getCadastroGeral());
            }
            if (Objects.nonNull(calculoCadastro.getDebito())) {
                dto.setIdDebito(calculoCadastro.getDebito().getId());
            }
            dto.setValorTotal(calculoCadastro.getValorTotal());
            dto.setEntidadeCarne(calculoCadastro.getEntidadeCarne());
            dto.setExercicioCarne(calculoCadastro.getExercicioCarne());
            dto.setCarne(calculoCadastro.getNumeroCarne());
            // Exposed as the enum constant name; null when no carnê situation is set.
            dto.setSituacaoCarne(Objects.nonNull(calculoCadastro.getSituacaoCarne()) ? calculoCadastro.getSituacaoCarne().name() : null);
            dto.setErroEmissaoBoleto(calculoCadastro.getErroEmissaoBoleto());
        }
        return dto;
    }
}
