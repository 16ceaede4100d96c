package br.com.ralronex.tributos.params;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Debts to cancel partially: the filter of the debts, the legal situation and the percentage per
 * revenue.
 */
@Data
public class DebitoTributosPorcentagemParams {
    @NotNull
    @Valid
    private DebitoFilterParams debitoFilters;
    private Integer situacaoLegal;
    @Valid
    private List<DebitoTributoPorcentagemParams> tributos = new ArrayList<>();
}
