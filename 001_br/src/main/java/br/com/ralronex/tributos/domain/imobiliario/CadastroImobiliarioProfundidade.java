package br.com.ralronex.tributos.domain.imobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;

/**
 * A depth measured on a lot, numbered by sequencia within the cadastro; the cadastro keeps the
 * average of its depths. The parent writes the link column.
 */
@Entity
@Table(name = "TRIBIMOBILIARIOPROFUNDIDADE")
@Audited
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroImobiliarioProfundidade implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBIMOBILIARIOPROFUNDIDADE_ID", applyOnMerge = true)
    private Long id;

    @Caption("Sequência")
    private Long sequencia;

    @Caption("Profundidade")
    @Column(precision = 15, scale = 4)
    private BigDecimal profundidade = BigDecimal.ZERO;

    /**
     * Takes the depth of the other entry; id and sequence stay.
     */
    public void merge(CadastroImobiliarioProfundidade cadastroImobiliarioProfundidade) {
        setProfundidade(cadastroImobiliarioProfundidade.getProfundidade());
    }

    /**
     * New entry with the same sequence and depth, without id.
     */
    public CadastroImobiliarioProfundidade copy() {
        CadastroImobiliarioProfundidade copia = new CadastroImobiliarioProfundidade();
        copia.setSequencia(sequencia);
        copia.setProfundidade(profundidade);
        return copia;
    }
}
