/*
 * Carries one monetary update record of a debt for import validation and checks whether its update
 * number follows the previous one; callers should run the null check first, since the sequence
 * check unboxes both numbers.
 */
package br.com.ralronex.tributos.dto.simam.validacaoimportacao;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Data;

@Data
public class AtualizacaoMonetariaDAValidacaoDTO {
    private Long idTceAtualizaMoneCredDA;
    private Long nrDivida;
    private Long nrAnoDivida;
    private Long nrAtualizacao;
    private Long nrAnoAtualizacao;
    private Long idTipoCredito;
    private LocalDate dtAtualizacao;
    private Long cdControleLeiAto;
    private BigDecimal vlAtualizacao;
    private Long escopoLei;
    private Long nrRegistrosAtualizacao;
    private Long nrRegistrosDivida;
    private Long nrRegistro;
    private Long nrAtualizacaoAnterior;

    public Boolean isNrAtualizacaoOuNrAtualizacaoAnteriorNull() {
        return Objects.isNull(this.getNrAtualizacao()) ||
                Objects.isNull(this.getNrAtualizacaoAnterior());
    }

    public Boolean isNrAtualizacaoQuebrandoSequencia() {
        // A gap other than exactly one counts as broken: with 5 and 4 the difference is 1, giving
        // false, while with 5 and 3 it gives true.
        return (this.getNrAtualizacao() - this.getNrAtualizacaoAnterior()) != 1;
    }
}
