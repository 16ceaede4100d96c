/*
 * Group of dynamic fields for one functionality, saved together with its fields. Because campos
 * has cascade and orphan removal, adding a Campo to the list inserts it with the group and
 * removing one deletes it.
 */
package br.com.ralronex.tributos.domain.camposdinamicos;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A group of dynamic fields of one functionality (terreno, segmento, mobiliário, ...). The
 * functionality is stored by its constant name.
 */
@Entity(name = "grupocampo")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao", "funcionalidade"})
public class GrupoCampo implements EloEntity<Long>, Serializable {

    // Equality and toString rest on this id, so groups that have not been saved yet (null id)
    // compare equal.
    @Id
    @EloSequence(sequenceName = "S_GRUPOCAMPO_ID", applyOnMerge = true)
    private Long id;

    // NotEmpty rejects null and the empty string but accepts a description made only of spaces.
    @Caption("Descrição")
    @NotEmpty
    private String descricao;

    // Stored by constant name in at most 20 characters. Each FuncionalidadeCampo constant must fit
    // in that length, and renaming one stops stored groups from reading back.
    @Caption("Funcionalidade")
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private FuncionalidadeCampo funcionalidade;

    // The foreign key is written from Campo.grupoCampo because of mappedBy, so each Campo added
    // here needs its grupoCampo set to this group.
    @OneToMany(mappedBy = "grupoCampo", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    private List<Campo> campos = new ArrayList<>();
}
