package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.domain.Calculo;
import br.com.ralronex.tributos.calculo.domain.TipoCalculo;
import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.TipoDivida;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Request to simulate a calculation: the exercise, the debt type, the ids of the debts to
 * calculate and an optional filter of cadastros (codes or ranges, e.g. "1-100,250") and the launch date of
 * the debts it will generate.
 */
@Data
public class SimulacaoCalculoDTO {

    @NotNull
    private Long ano;
    @NotNull
    private TipoDivida tipoDivida;
    @NotEmpty
    private List<Long> dividas = new ArrayList<>();
    @NotNull
    private TipoCalculo tipo;
    private String filtroCadastro;
    private LocalDate dataLancamento;

    public Calculo toEntity(List<Divida> dividasCalculo) {
        Calculo calculo = new Calculo();
        calculo.setExercicio(ano);
        calculo.setTipoDivida(tipoDivida);
        calculo.setTipo(tipo);
        calculo.setFiltroCadastro(filtroCadastro);
        calculo.setDataLancamento(dataLancamento);
        calculo.setDividas(new ArrayList<>(dividasCalculo));
        return calculo;
    }
}
