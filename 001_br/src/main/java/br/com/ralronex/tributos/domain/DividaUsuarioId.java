/*
 * Composite key for a user's permission on a dívida. Lombok's @Data gives it value-based equals
 * and hashCode, which an embedded key needs to compare by content.
 */
package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Chave da permissão de um usuário numa dívida.
 */
@Data
@Embeddable
public class DividaUsuarioId implements Serializable {

    private Long entidade;

    private Long exercicio;

    @Column(name = "guiarecolhimento")
    private Long divida;

    private String usuario;

    /**
     * Sets the fields directly in key order so a key is built in one call; null arguments stay
     * null.
     */
    public static DividaUsuarioId of(Long entidade, Long exercicio, Long divida, String usuario) {
        final DividaUsuarioId id = new DividaUsuarioId();
        id.entidade = entidade;
        id.exercicio = exercicio;
        id.divida = divida;
        id.usuario = usuario;
        return id;
    }
}
