/*
 * JPA entity for a signature printed on documents of one type during a period, left open-ended
 * when periodoFinal is null. DocumentoTipo.mergeAssinaturas creates and updates these rows. It
 * matches DTOs by sequence and numbers new ones after the highest existing sequence.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Assinatura impressa nos documentos de um tipo durante um período (final em aberto quando nulo).
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "sequencia", "nome"})
@Entity
@Table(name = "tribdocumentotipoassinatura")
public class DocumentoTipoAssinatura implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    // Joined on the type code and hidden from JSON, so a signature serializes without its type.
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumn(name = "tipodocumento", referencedColumnName = "tipodocumento")
    private DocumentoTipo documentoTipo;

    // Numbers signatures within a type; null sequences are skipped when the next number is
    // computed.
    private Long sequencia;

    @Length(max = 150)
    private String nome;

    @Length(max = 150)
    private String cargo;

    @NotNull(message = "Período inicial é obrigatório na assinatura")
    private LocalDate periodoInicial;

    private LocalDate periodoFinal;

}
