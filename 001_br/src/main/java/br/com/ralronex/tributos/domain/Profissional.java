/*
 * Persists a person's professional data in the Profissional table, keyed by its pessoa column,
 * with a lazily loaded owned list of profession links joined on that same column. @Data makes
 * equals and hashCode span every field, including that list, not only the id.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.metamodel.annotation.Caption;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Data;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "Profissional")
@Data
public class Profissional {

	/**
	 * No generator is declared, so the id must be set before saving.
	 */
	@Id
	@Column(name = "pessoa")
	private Long id;
	
	@Length(max = 1)
	private String autorProjeto;
	
	@Temporal(TemporalType.DATE)
	private Date dataCadastro;
	
	@Temporal(TemporalType.DATE)
	private Date dataIssqn;
	
	@Length(max = 20)
	private String inscricaoIssqn;
	
	@Length(max = 250)
	private String usuario;
	
	/**
	 * Final, so no setter is generated; add or remove items through the getter, and removed items
	 * are deleted.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "pessoa", updatable = false, nullable = false)
	@Caption("Profissional Profissões")
	private final List<ProfissionalProfissao> profissionalProfissoes = new ArrayList<>();
	
}
