/*
 * Holds a patrimonial integration with its items for accounting. getValorTotal sums the items'
 * values on every call and skips null values, so an integration without items totals zero. Entity
 * and exercise are required by bean validation.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * A patrimonial integration as accounting reads it, with its items grouped.
 */
@Data
public class IntegracaoPatrimonialContabilidadeDTO {
    private Long id;
    @NotNull
    private Long entidade;
    @NotNull
    private Long exercicio;
    private LocalDate dataMovimento;
    private SituacaoIntegracaoContabil situacaoIntegracaoPatrimonial;
    private LocalDateTime dataSolicitacaoIntegracao;
    private String usuarioCpfCnpjIntegracao;
    private LocalDateTime dataEstornoIntegracao;
    private String usuarioCpfCnpjEstornoIntegracao;
    /**
     * Must not be null, because getValorTotal streams it directly.
     */
    private List<ItemIntegracaoPatrimonialContabilidadeDTO> itens = new ArrayList<>();

    public BigDecimal getValorTotal() {
        return itens.stream()
                .map(ItemIntegracaoPatrimonialContabilidadeDTO::getValor)
                .filter(valor -> valor != null)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
