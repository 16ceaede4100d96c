/*
 * Stores, for one user and one dívida, the permission flags keyed by DividaUsuarioId.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Convert;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Permissão de um usuário numa dívida: se pode lançar (inserir) e cancelar débitos dela.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribguiarecolhimentousuario")
public class DividaUsuario implements EloEntity<DividaUsuarioId>, Serializable {

    @EmbeddedId
    private DividaUsuarioId id;

    /**
     * Stored as text through BooleanToStringConverter. It starts false, so a new record grants
     * nothing until set.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean inserir = Boolean.FALSE;

    /**
     * Like inserir, it starts false and is converted to text.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean cancelar = Boolean.FALSE;

}
