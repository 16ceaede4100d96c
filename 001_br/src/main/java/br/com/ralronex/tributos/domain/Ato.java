/*
 * JPA entity for table CGATO, keyed by a sequence-generated idkey and linked to an Entidade and a
 * TipoAto. Bean Validation requires entidade and limits esfera to one character and descricao to
 * 100. numeroAto and anoAto must be positive, but null passes. Equality and hash code use the id
 * alone.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

@Entity
@Data
@EqualsAndHashCode(of = "id")
@Table(name = "CGATO")
public class Ato implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "entidade")
    @NotNull
    @JsonIgnoreProperties("brasao")
    private Entidade entidade;

    @EloSequence
    private Long idAto;

    @ManyToOne
    @JoinColumn
    private TipoAto tipoAto;

    @Positive
    private Long numeroAto;

    @Positive
    private Long anoAto;

    @Length(max = 1)
    private String esfera;

    @Length(max = 100)
    private String descricao;

    private LocalDate dataAto;

    private LocalDate dataInicioVigencia;

    private LocalDate dataFimVigencia;

    private String modulo;

    private Long idTce;

    /**
     * This writable column is the only way to change the linked TipoEscopoLei.
     */
    private Long idTipoEscopoLei;

    /**
     * Mapped onto the same idtipoescopolei column as read-only, so setting this object alone does
     * not change what is saved; set idTipoEscopoLei instead.
     */
    @ManyToOne
    @JoinColumn(name = "idtipoescopolei", updatable = false, insertable = false)
    private TipoEscopoLei tipoEscopoLei;
}
