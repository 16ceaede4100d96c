/*
 * Flattens a DividaUsuario, whose composite id carries entidade, exercicio, divida and usuario,
 * into one row alongside its two permission flags.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DividaUsuario;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Permissão de um usuário numa dívida: se pode lançar (inserir) e cancelar débitos dela.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DividaUsuarioDTO {

    private Long entidade;
    private Long exercicio;
    private Long divida;
    private String usuario;
    private Boolean inserir;
    private Boolean cancelar;

    public static DividaUsuarioDTO from(DividaUsuario dividaUsuario) {
        return new DividaUsuarioDTO(
                dividaUsuario.getId().getEntidade(),
                dividaUsuario.getId().getExercicio(),
                dividaUsuario.getId().getDivida(),
                dividaUsuario.getId().getUsuario(),
                dividaUsuario.getInserir(),
                dividaUsuario.getCancelar());
    }
}
