/*
 * Entry of the report catalogue, keyed by the composite RelatorioPK (module, type, number). Two
 * convenience getters read the number and the type from that key, and both return null while the
 * key is unset.
 */
package br.com.ralronex.tributos.domain.relatorio;

import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A report of the report catalogue, known by module, type and number.
 */
@Entity
@Table(name = "relatorio")
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
public class Relatorio implements EloEntity<RelatorioPK> {

	@EmbeddedId
	private RelatorioPK id;

	private String descricao;

	/**
	 * Marked JsonIgnore so the number appears in JSON only inside the serialized id.
	 */
	@JsonIgnore
	public Integer getRelatorio() {
		return id == null ? null : id.getRelatorio();
	}

	@JsonIgnore
	public TipoRelatorio getTipoRelatorio() {
		return id == null ? null : id.getTipoRelatorio();
	}
}
