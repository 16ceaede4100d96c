package br.com.ralronex.tributos.domain.camposdinamicos;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A rule of a dynamic field (see TipoValidacao). campoDependente is the identificador of the other
 * field; valor is the value compared by the SE_IGUAL rules. The field writes the link column.
 */
@Entity(name = "validacao")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "tipo", "campoDependente"})
public class Validacao implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S_VALIDACAO_ID", applyOnMerge = true)
    private Long id;

    @NotNull
    @Caption("Tipo")
    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    private TipoValidacao tipo;

    @NotNull
    @Caption("Campo Dependente")
    private String campoDependente;

    @Caption("Valor")
    private String valor;
}
