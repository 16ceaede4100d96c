package br.com.ralronex.tributos.dto.simam;

import static java.util.Objects.nonNull;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filter of the SIM-AM balance queries (credits and active debt). The period is bound as query
 * parameters; the optional filters become the text buildFiltro returns, which the SQL files
 * receive in their %s slot after their own WHERE conditions. Only numbers go into that text.
 */
@Data
@NoArgsConstructor
public class FiltroConsultaSaldoDTO {

    @NotNull
    private LocalDate dataInicial;

    @NotNull
    private LocalDate dataFinal;

    private Long nrCredito;

    private Long nrAnoCredito;

    private Long nrDivida;

    private Long nrAnoDivida;

    private Long idTipoCredito;

    /** When true only credits or debts with a non-zero final balance are listed. */
    private Boolean somenteComSaldo;

    /**
     * Extra conditions, each starting with " and ", e.g. " and nrcredito = 15 and nranocredito =
     * 2024"; empty when no filter is set.
     */
    public String buildFiltro() {
        StringBuilder filtro = new StringBuilder();
        adicionar(filtro, "nrcredito", nrCredito);
        adicionar(filtro, "nranocredito", nrAnoCredito);
        adicionar(filtro, "nrdivida", nrDivida);
        adicionar(filtro, "nranodivida", nrAnoDivida);
        adicionar(filtro, "idtipocredito", idTipoCredito);
        if (Boolean.TRUE.equals(somenteComSaldo)) {
            filtro.append(" and saldofinal <> 0");
        }
        return filtro.toString();
    }

    private static void adicionar(StringBuilder filtro, String coluna, Long valor) {
        if (nonNull(valor)) {
            filtro.append(" and ").append(coluna).append(" = ").append(valor.longValue());
        }
    }

}
