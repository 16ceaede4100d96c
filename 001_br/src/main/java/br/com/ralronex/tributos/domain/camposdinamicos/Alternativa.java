/*
 * JPA entity for one selectable option of a dynamic field, with a description, a code and a
 * decimal value. Campo owns these rows through its alternativas list. Equality and hash code use
 * only id.
 */
package br.com.ralronex.tributos.domain.camposdinamicos;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity(name = "alternativa")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
public class Alternativa implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S_ALTERNATIVA_ID", applyOnMerge = true)
    private Long id;

    @NotEmpty
    private String descricao;

    @NotNull
    private Long codigo;

    // Nullable, since no constraint is declared on it.
    private BigDecimal valor;

}
