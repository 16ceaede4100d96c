/*
 * JPA entity for one change of a document's situação, recording when it happened, by which user
 * and with an optional note. Each row links lazily to its Documento. It links eagerly, the JPA
 * default for @ManyToOne, to the SituacaoDocumento, which is joined on idsituacaodocumento.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Mudança de situação de um documento: a situação assumida, quando e por quem.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribdocumentohistoricosituacao")
public class DocumentoHistoricoSituacao implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * Lazy and hidden from JSON and the metamodel, so serializing an entry does not pull in the
     * whole document.
     */
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBDOCUMENTO_IDKEY")
    private Documento documento;

    @ManyToOne
    @JoinColumn(name = "situacao", referencedColumnName = "idsituacaodocumento")
    private SituacaoDocumento situacao;

    private LocalDateTime data;

    @Length(max = 250)
    private String usuario;

    @Length(max = 4000)
    private String observacao;

}
