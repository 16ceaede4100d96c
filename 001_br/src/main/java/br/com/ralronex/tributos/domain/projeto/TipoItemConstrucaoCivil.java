/*
 * Maps rows of tribtipoitemconstrucaocivil as an id plus a description, with equality and hashing
 * based only on the id.
 */
package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.domain.support.EloEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribtipoitemconstrucaocivil")
public class TipoItemConstrucaoCivil implements EloEntity<Long> {

	@Getter
	@Setter
	@Id
	@Column(name = "tipoitemconstrucaocivil")
	private Long id;

    @Getter
    @Setter
    private String descricao;
}
