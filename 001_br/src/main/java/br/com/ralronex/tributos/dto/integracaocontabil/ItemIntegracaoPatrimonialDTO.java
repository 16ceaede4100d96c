/*
 * Holds one revenue or deduction movement for asset integration: entity, movement type, date, tax
 * data and amount. It can reduce itself to a grouping key.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ItemIntegracaoPatrimonialDTO {
    Long entidade;
    TipoMovimentoPatrimonial tipoMovimento;
    LocalDate dataMovimentacao;
    Long tipoOperacaoDeducao;
    String tributo;
    String descricaoTributo;
    String classificacaoTributo;
    Long situacaoLegal;
    /**
     * Starts at zero rather than null, so an amount that is never set still sums safely.
     */
    BigDecimal valor = BigDecimal.ZERO;
    Long idDebito;
    Long tipoDeducao;
    Long tipoTributo;
    Long idDebitoParcelaReceita;

    /**
     * The key uses only the entity and the movement date. Items that share both fall into the same
     * group, whatever their tax or amount.
     */
    public ItemIntegracaoPatrimonialAgrupadorDTO toItemIntegracaoPatrimonialAgrupador() {
        return ItemIntegracaoPatrimonialAgrupadorDTO
                .from(entidade, dataMovimentacao);
    }

}
