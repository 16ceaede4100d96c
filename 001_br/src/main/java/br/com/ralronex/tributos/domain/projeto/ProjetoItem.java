/*
 * Maps a row of tribprojetoitem to an entity whose id comes from sequence s05tribprojetoitem. Its
 * other fields are lazy links to the project, construction item, segment type, use and the three
 * SISOBRA lookup tables, plus the area. Lombok Data supplies the accessors, while toString and
 * equality use only the id, so printing or comparing an item does not touch a lazy association.
 */
package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.TipoSegmento;
import br.com.ralronex.tributos.domain.Utilizacao;

import java.math.BigDecimal;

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
 * An area of a construction project: the construction item, the building (segment) type, use and
 * area, and how the area is declared to SISOBRA (category, destination, kind of work and its
 * sequence there).
 */
@Data
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribprojetoitem")
public class ProjetoItem implements EloEntity<Long> {

	@Id
	@Column(name = "projetoitem")
	@EloSequence(sequenceName = "s05tribprojetoitem")
	private Long id;

	/**
	 * The project is reached through three columns: entidade, exercicioprojeto (matched to the
	 * project's exercicio) and projeto. Unlike in ProjetoResponsavel, these columns are not marked
	 * read-only, so they are written from this association.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "entidade", referencedColumnName = "entidade"),
		@JoinColumn(name = "exercicioprojeto", referencedColumnName = "exercicio"),
		@JoinColumn(name = "projeto", referencedColumnName = "projeto")
	})
	private Projeto projeto;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "itemconstrucaocivil", referencedColumnName = "itemconstrucaocivil")
	private ItemConstrucaoCivil itemConstrucaoCivil;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "tiposegmento")
	private TipoSegmento tipoSegmento;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "utilizacao")
	private Utilizacao utilizacao;

	/**
	 * All three SISOBRA links join on the id column of their own tables.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "sisobracategoria", referencedColumnName = "idsisobracategoria")
	private SisObraCategoria categoria;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "sisobradestinacao", referencedColumnName = "idsisobradestinacao")
	private SisObraDestinacao destinacao;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "sisobratipoobra", referencedColumnName = "idsisobratipoobra")
	private SisObraTipoObra tipoObra;

	/**
	 * Defaults to zero rather than null on a new item.
	 */
	private BigDecimal area = BigDecimal.ZERO;

	/**
	 * Sequence of the area in the SISOBRA declaration.
	 */
	private Long sequenciaArea;
}
