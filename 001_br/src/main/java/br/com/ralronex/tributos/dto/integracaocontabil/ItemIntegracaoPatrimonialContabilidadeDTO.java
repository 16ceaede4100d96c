package br.com.ralronex.tributos.dto.integracaocontabil;

import br.com.ralronex.tributos.dto.ClassificacaoTributo;
import br.com.ralronex.tributos.dto.SituacaoLegal;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Item of a patrimonial integration as accounting reads it. Items with the same group key
 * (movement, deduction operation, revenue, classification, legal situation and revenue type) are
 * summed into one.
 */
@Data
public class ItemIntegracaoPatrimonialContabilidadeDTO {
    private TipoMovimentoPatrimonial tipoMovimento;
    private Long tipoOperacaoDeducao;
    private String tributo;
    private String descricaoTributo;
    private ClassificacaoTributo classificacaoTributo;
    private SituacaoLegal situacaoLegal;
    private BigDecimal valor = BigDecimal.ZERO;
    private Long tipoTributo;

    @JsonIgnore
    public String buildGroupKey() {
        return Arrays.asList(tipoMovimento, tipoOperacaoDeducao, tributo, classificacaoTributo, situacaoLegal, tipoTributo)
                .stream()
                .map(String::valueOf)
                .collect(Collectors.joining("|"));
    }

    /**
     * A new item with this item's key and the two values summed (a null value counts as zero).
     */
    public ItemIntegracaoPatrimonialContabilidadeDTO add(ItemIntegracaoPatrimonialContabilidadeDTO outro) {
        final ItemIntegracaoPatrimonialContabilidadeDTO soma = new ItemIntegracaoPatrimonialContabilidadeDTO();
        soma.setTipoMovimento(tipoMovimento);
        soma.setTipoOperacaoDeducao(tipoOperacaoDeducao);
        soma.setTributo(tributo);
        soma.setDescricaoTributo(descricaoTributo);
        soma.setClassificacaoTributo(classificacaoTributo);
        soma.setSituacaoLegal(situacaoLegal);
        soma.setTipoTributo(tipoTributo);
        soma.setValor(Objects.requireNonNullElse(valor, BigDecimal.ZERO)
                .add(Objects.requireNonNullElse(outro.getValor(), BigDecimal.ZERO)));
        return soma;
    }
}
