/*
 * Composite key of a notice recipient: the parent Comunicado, whose three key columns become the
 * foreign key, plus a sequence number; Lombok @Data bases equality on both.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Embeddable
@Data
public class ComunicadoCadastroId implements Serializable {

    /**
     * JsonIgnore keeps the parent out of JSON, breaking the Comunicado to cadastros to key cycle;
     * updatable=false stops updates from changing these columns.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JsonIgnore
    @MetaModelIgnore
    @JoinColumns({@JoinColumn(name = "entidade", referencedColumnName = "entidade", updatable = false),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", updatable = false),
            @JoinColumn(name = "idcomunicado", referencedColumnName = "idcomunicado", updatable = false)})
    private Comunicado comunicado;

    @NotNull(message = "Sequência é obrigatória")
    private Long sequencia;

}
