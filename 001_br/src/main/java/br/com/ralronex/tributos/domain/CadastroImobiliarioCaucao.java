/*
 * Links one cadastro to the caução that holds it as guarantee, with one row per pair in
 * tribcadastroimobiliariocaucao. Both ends are required many-to-one references that load lazily
 * and are left out of JSON, so a serialized link shows only its id.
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
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Imóvel dado em garantia numa caução.
 */
@Entity
@Data
@EqualsAndHashCode(of = "id")
@Table(name = "tribcadastroimobiliariocaucao")
public class CadastroImobiliarioCaucao implements EloEntity<Long>, Serializable {

    /**
     * Equality and hash use only this field, so two unsaved links whose ids are both null compare
     * equal.
     */
    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "caucao", nullable = false)
    @NotNull
    @JsonIgnore
    private Caucao caucao;

    /**
     * Joins on column TRIBCADASTROGERAL_IDKEY and may not be null in the table or in validation.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", nullable = false)
    @NotNull
    @JsonIgnore
    @MetaModelIgnore
    private CadastroGeral cadastroGeral;

}
