/*
 * Holds one reversal record of a registered credit, with its linked debt, legal scope and
 * precomputed counts, and answers validation checks as boolean predicates. Lombok supplies
 * accessors, constructors, a builder, equality and toString. Each check unboxes or dereferences
 * the fields it reads, so those fields must be set before calling it.
 */
package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class EstornoInscricaoDividaAtivaValidacao {

    /**
     * Scope code matched by isEscopoMunicipal; equals returns false when escopoLei is null.
     */
    private static final Long CODIGO_ESCOPO_LEI = 22L;

    private Long idTceInscCreditoDaEst;
    private Long nrEstorno;
    private Long nrAnoEstorno;
    private LocalDate dtEstorno;
    private BigDecimal vlEstorno;
    private Long nrDivida;
    private Long nrAnoDivida;
    private LocalDate dtInscricao;
    private String dsMotivo;
    private Long escopoLei;
    private Long qtdRegistroNrEstorno;
    private Long qtdRegistroEstornoRepetido;
    private Long nrEstornoAnterior;
    private Long cdControleLeiAto;

    public boolean isDuplicado() {
        return qtdRegistroNrEstorno > 1;
    }

    public boolean isSequenciaValida() {
        // Example: a previous number of 4 and a current number of 5 differ by 1 and pass, while a
        // gap or a repeat fails.
        return (nrEstorno - nrEstornoAnterior) == 1;
    }

    public boolean temDividaVinculada() {
        return nrDivida != null && nrAnoDivida != null;
    }

    public boolean isEscopoMunicipal() {
        return CODIGO_ESCOPO_LEI.equals(escopoLei);
    }

    public boolean isDataEstornoCorreto(final LocalDate dataProcessamento) {
        // Both ends are inclusive, so a reversal dated on the inscription day or on the processing
        // day passes.
        return !dtEstorno.isBefore(dtInscricao) && !dtEstorno.isAfter(dataProcessamento);
    }

    public boolean isValorPositivo() {
        return vlEstorno.compareTo(BigDecimal.ZERO) > 0;
    }

    public boolean isMotivoMaiorQueVinteCaracteres() {
        return dsMotivo.length() > 20;
    }

    public boolean existeEstornoRepetidoParaAInscricao() {
        return qtdRegistroEstornoRepetido > 1;
    }

    public boolean isEstornoDeUmaInscricaoComDividaDoMesmoAnoDoProcessamento(final LocalDate dataProcessamento) {
        // Returns true whenever either year is absent; otherwise nrAnoDivida is unboxed and
        // compared with the processing year.
        return nrAnoEstorno == null || nrAnoDivida == null || nrAnoDivida == dataProcessamento.getYear();
    }

}
