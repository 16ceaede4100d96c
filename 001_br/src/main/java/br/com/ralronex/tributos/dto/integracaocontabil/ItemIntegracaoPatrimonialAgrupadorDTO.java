package br.com.ralronex.tributos.dto.integracaocontabil;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key that groups patrimonial movements into one integration: entity and movement date.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemIntegracaoPatrimonialAgrupadorDTO {
    private Long entidade;
    private LocalDate dataMovimentacao;

    public static ItemIntegracaoPatrimonialAgrupadorDTO from(Long entidade, LocalDate dataMovimentacao) {
        return new ItemIntegracaoPatrimonialAgrupadorDTO(entidade, dataMovimentacao);
    }
}
