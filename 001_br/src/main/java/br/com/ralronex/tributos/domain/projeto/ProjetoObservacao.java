/*
 * Maps a row of tribprojetoobservacao: a free-text note of up to 4000 characters, tied lazily to
 * its project, with a date and a user name of up to 250 characters. toString and equality use only
 * the sequence-generated id.
 */
package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An observation written on a construction project.
 */
@Data
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribprojetoobservacao")
public class ProjetoObservacao implements EloEntity<Long> {

	@Id
	@Column(name = "projetoobservacao")
	@EloSequence(sequenceName = "s05tribprojetoobservacao")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "entidade", referencedColumnName = "entidade"),
		@JoinColumn(name = "exercicioprojeto", referencedColumnName = "exercicio"),
		@JoinColumn(name = "projeto", referencedColumnName = "projeto")
	})
	private Projeto projeto;

	@Column(length = 4000)
	private String observacao;

	/**
	 * Filled with the current date from the default clock and zone when the object is built; for a
	 * row read from the database, the stored date replaces it.
	 */
	private LocalDate data = LocalDate.now();

	@Column(length = 250)
	private String usuario;
}
