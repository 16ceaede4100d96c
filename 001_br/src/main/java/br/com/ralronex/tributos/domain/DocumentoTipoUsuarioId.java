package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Chave da permissão de um usuário sobre um tipo de documento numa entidade.
 */
@Data
@Embeddable
public class DocumentoTipoUsuarioId implements Serializable {

    private Long entidade;

    private Long tipoDocumento;

    private String usuario;

}
