/*
 * Maps a reversal of dívida ativa book inscriptions: its date, the user and the
 * LivroEstornoParcelaTributo rows it reversed. The reversal owns that list, so the list is saved,
 * updated and deleted together with it.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Estorno de inscrições do livro de dívida ativa: quando, por quem e quais parcelas-tributo.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "triblivroestorno")
public class LivroEstorno implements EloEntity<Long>, Serializable {

    /**
     * Names the sequence S05IDLIVROESTORNO explicitly instead of relying on the annotation's
     * defaults.
     */
    @Id
    @Column(name = "idlivroestorno")
    @EloSequence(sequenceName = "S05IDLIVROESTORNO")
    private Long id;

    private LocalDate dataEstorno;

    @Length(max = 250)
    private String usuario;

    /**
     * This one-to-many is unidirectional. The non-null idlivroestorno foreign key lives in the
     * child table and is written from this side, so children are added through this list. Removing
     * an item from the list deletes its row because of orphanRemoval.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "idlivroestorno", referencedColumnName = "idlivroestorno", nullable = false)
    private List<LivroEstornoParcelaTributo> livroEstornoParcelaTributos = new ArrayList<>();

}
