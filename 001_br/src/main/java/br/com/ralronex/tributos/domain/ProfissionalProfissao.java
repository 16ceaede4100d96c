/*
 * Maps one CBO occupation held by a professional, with an optional council registration of up to
 * 30 characters. The row itself has no field pointing back to the professional.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Profissão (CBO) exercida por um profissional, com o seu registro no conselho. O profissional
 * grava a ligação pela sua lista.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "profissionalprofissao")
public class ProfissionalProfissao implements EloEntity<Long>, Serializable {

    /**
     * equals and hashCode use only this id.
     */
    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * Joined on SEQUENCIACBO on both sides and loaded eagerly, the JPA default for many-to-one.
     */
    @ManyToOne
    @JoinColumn(name = "SEQUENCIACBO", referencedColumnName = "SEQUENCIACBO")
    @Caption("Profissão")
    private Cbo cbo;

    @Length(max = 30)
    @Caption("Registro Profissional")
    private String registroProfissional;

}
