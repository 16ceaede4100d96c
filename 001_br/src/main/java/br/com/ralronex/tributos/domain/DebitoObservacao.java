/*
 * JPA entity for a free-text note attached to a debt, stored in tribdebitoobservacao under the
 * composite key DebitoObservacaoId. The key's debt fields identify the owning Debito through six
 * join columns, and a sequence number separates several notes on the same debt. The relation back
 * to the debt is loaded lazily and hidden from JSON output.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

@EqualsAndHashCode(callSuper = false, of = "id")
@Getter
@Setter
@ToString
@Entity
@Table(name = "tribdebitoobservacao")
public class DebitoObservacao implements EloEntity<DebitoObservacaoId>, Serializable {

	@EmbeddedId
	private DebitoObservacaoId id;

	/**
	 * The note text is required, and validation rejects anything longer than 2000 characters with
	 * the given message.
	 */
	@NotNull
	@Length(max = 2000, message = "Tamanho máximo da observação é de 2000")
	private String observacao;

	private LocalDate dataInclusao;

	/**
	 * The user name is limited to 15 characters here, unlike the 250 allowed on the debit-option
	 * entity.
	 */
	@Length(max = 15, message = "Tamanho máximo de usuário é de 15")
	private String usuario;

	/**
	 * Lazy loading together with JsonIgnore keeps serializing a note from touching the Debito
	 * proxy. The join columns reuse the key's own columns, including guiarecolhimento, which backs
	 * the key field divida.
	 */
	@MapsId("entidade,exercicio,divida,tipocadastro,cadastrogeral,subdivida")
	@MetaModelIgnore
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "entidade", referencedColumnName = "entidade"),
			@JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
			@JoinColumn(name = "tipocadastro", referencedColumnName = "tipoCadastro"),
			@JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral"),
			@JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento"),
			@JoinColumn(name = "subdivida", referencedColumnName = "subdivida") })
	private Debito debito;
}
