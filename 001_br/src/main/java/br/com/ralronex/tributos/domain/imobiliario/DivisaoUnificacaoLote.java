/*
 * JPA entity recording one operation of type tipo against a CadastroImobiliario, with the user,
 * time and note, and the list of CadastroImobiliario rows tied to it through a join table. Both
 * relations are lazy, so they must be read while the persistence context is still open.
 */
package br.com.ralronex.tributos.domain.imobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.converter.TipoDivisaoUnificacaoLoteConverter;
import br.com.ralronex.tributos.domain.TipoDivisaoUnificacaoLote;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "TRIBDIVISAOUNIFICACAOLOTE")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class DivisaoUnificacaoLote implements EloEntity<Long>, Serializable {

	@Id
	@Column(name = "iddivisaounificacaolote")
	@EloSequence(sequenceName = "S05IDDIVISAOUNIFICACAOLOTE")
	private Long id;

	/**
	 * The target is found by a two-column key, and both columns must match the referenced
	 * cadastro's tipoCadastro and cadastroGeral.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({ @JoinColumn(name = "tipoCadastro", referencedColumnName = "tipoCadastro"),
			@JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral") })
	private CadastroImobiliario cadastroImobiliario;

	/**
	 * The converter maps the enum to and from the tipo column value.
	 */
	@Column(name = "tipo")
	@Convert(converter = TipoDivisaoUnificacaoLoteConverter.class)
	private TipoDivisaoUnificacaoLote tipo;

	@Length(max = 15)
	private String usuario;

	private LocalDateTime data;

	@Length(max = 200)
	private String observacao;

	/**
	 * The join table holds this record's id on one side and the cadastro's two-column key on the
	 * other. The list starts empty, so a new instance never returns null here.
	 */
	@OneToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "triblotesdivisaounificacao", joinColumns = @JoinColumn(name = "iddivisaounificacaolote", referencedColumnName = "iddivisaounificacaolote"), inverseJoinColumns = {
			@JoinColumn(name = "tipoCadastro", referencedColumnName = "tipoCadastro"),
			@JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral") })
	private List<CadastroImobiliario> cadastrosImobiliarios = new ArrayList<>();

}
