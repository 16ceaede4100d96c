package br.com.ralronex.tributos.domain.imobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A registered property semi-detached (geminada) with this one. The parent writes the link
 * column.
 */
@Entity
@Table(name = "TRIBIMOBILIARIOGEMINADA")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroImobiliarioGeminada implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBIMOBILIARIOGEMINADA_ID", applyOnMerge = true)
    private Long id;

    /**
     * Code (cadastroGeral) of the other property.
     */
    private Long cadastroGeralGeminado;
}
