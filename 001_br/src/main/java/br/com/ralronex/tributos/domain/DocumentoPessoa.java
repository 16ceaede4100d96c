/*
 * JPA entity, audited by Hibernate Envers, that links one Pessoa to one Documento in table
 * TRIBDOCUMENTOPESSOA. Lombok generates the accessors. Equality and hash code use only the id, so
 * two unsaved instances that both have a null id compare equal. The static factory of fills both
 * associations and leaves the id unset for persistence to assign.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Table(name = "TRIBDOCUMENTOPESSOA")
@Audited
@Data
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
public class DocumentoPessoa implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "IDDOCUMENTOPESSOA")
    @EloSequence(sequenceName = "S05IDDOCUMENTOPESSOA", applyOnMerge = true)
    private Long id;

    /**
     * The join uses four columns that must match the entidade, exercicio, tipodocumento and
     * documento columns of the referenced Documento. The association is loaded lazily and is kept
     * out of toString, JSON output and the metamodel. Envers records the reference but does not
     * audit the Documento itself.
     */
    @Getter
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @ToString.Exclude
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({@JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "tipodocumento", referencedColumnName = "tipodocumento"),
        @JoinColumn(name = "documento", referencedColumnName = "documento")})
    private Documento documento;

    /**
     * Bean validation requires this association. It has no explicit join column, so JPA default
     * naming applies. Like documento, it is lazy and its target entity is not audited.
     */
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @NotNull(message = "Pessoa é obrigatório")
    @ManyToOne(fetch = FetchType.LAZY)
    private Pessoa pessoa;

    /**
     * Builds an unsaved link with no id. A null pessoa is accepted here and is only rejected when
     * the NotNull constraint is validated.
     */
    public static DocumentoPessoa of(Pessoa pessoa, Documento documento){
        DocumentoPessoa documentoPessoa = new DocumentoPessoa();
        documentoPessoa.setDocumento(documento);
        documentoPessoa.setPessoa(pessoa);
        return documentoPessoa;
    }

}
