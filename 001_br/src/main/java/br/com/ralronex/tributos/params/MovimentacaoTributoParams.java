package br.com.ralronex.tributos.params;

import br.com.ralronex.tributos.domain.TipoDeducaoEnum;

import java.time.LocalDate;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Filter of the report of revenue movements (cancellations, exemptions, remissions...) in a
 * period. The kind and the period are bound as :tipoMovimento, :dataInicial and :dataFinal; the
 * optional filters are appended by montaFiltro as numeric literals.
 */
@Data
public class MovimentacaoTributoParams {

    @NotNull
    private TipoDeducaoEnum tipoMovimentacaoTributo;
    @NotNull
    private LocalDate dataInicial;
    @NotNull
    private LocalDate dataFinal;
    private Long motivoDesconto;
    private Long classificacaoReceitaTipo;
    private Long tipoDeducaoTce;

    /**
     * " and ..." conditions of the optional filters (aliases md, classtipo and tipoded of the
     * movement query), or an empty text when none is set.
     */
    public String montaFiltro() {
        final StringBuilder filtro = new StringBuilder();
        if (Objects.nonNull(motivoDesconto)) {
            filtro.append(String.format(" and md.motivodesconto = %d ", motivoDesconto));
        }
        if (Objects.nonNull(classificacaoReceitaTipo)) {
            filtro.append(String.format(" and classtipo.classificacaoreceitatipo = %d ", classificacaoReceitaTipo));
        }
        if (Objects.nonNull(tipoDeducaoTce)) {
            filtro.append(String.format(" and tipoded.tipotce = %d ", tipoDeducaoTce));
        }
        return filtro.toString();
    }
}
