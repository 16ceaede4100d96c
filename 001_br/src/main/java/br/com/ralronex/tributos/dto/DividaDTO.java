/*
 * Copies a Divida entity into a flat Lombok holder through the static factory of; apelido and
 * inativa are not set there and stay null unless a caller sets them.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Divida;
import br.com.ralronex.tributos.domain.TipoDivida;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dívida (guia de recolhimento) de um exercício, com o que o cálculo de acréscimos consulta.
 */
@Data
@NoArgsConstructor
public class DividaDTO {

    private Long id;
    private Long entidade;
    private Long exercicio;
    private Long divida;
    private String descricao;
    private String apelido;
    private TipoDivida tipoDivida;
    private Boolean inativa;

    /**
     * Reads the source eagerly, so a null divida throws NullPointerException at the first getter;
     * tipoDivida is passed through as the same object.
     */
    public static DividaDTO of(Divida divida) {
        DividaDTO dto = new DividaDTO();
        dto.setId(divida.getId());
        dto.setEntidade(divida.getEntidade());
        dto.setExercicio(divida.getExercicio());
        dto.setDivida(divida.getDivida());
        dto.setDescricao(divida.getDescricao());
        dto.setTipoDivida(divida.getTipoDivida());
        return dto;
    }
}
