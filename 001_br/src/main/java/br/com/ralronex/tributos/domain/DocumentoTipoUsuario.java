/*
 * JPA entity granting one user, per entidade and document type, the right to insert and the right
 * to cancel documents of that type. Both flags default to false and are stored as text by
 * BooleanToStringConverter.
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
 * O que um usuário (do AISE) pode fazer com um tipo de documento numa entidade.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribdocumentotipousuario")
public class DocumentoTipoUsuario implements EloEntity<DocumentoTipoUsuarioId>, Serializable {

    @EmbeddedId
    private DocumentoTipoUsuarioId id;

    /**
     * A row with both flags false grants nothing.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean inserir = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean cancelar = Boolean.FALSE;

}
