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
 * A green (preservation) area of a lot, numbered by sequencia within the cadastro. The parent
 * writes the link column.
 */
@Entity
@Table(name = "TRIBIMOBILIARIOAREAVERDE")
@Audited
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroImobiliarioAreaVerde implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBIMOBILIARIOAREAVERDE_ID", applyOnMerge = true)
    private Long id;

    @Caption("Sequência")
    private Long sequencia;

    @Caption("Área")
    @Column(precision = 15, scale = 4)
    private BigDecimal area = BigDecimal.ZERO;

    @Caption("Descrição")
    @Column(length = 250)
    private String descricao;

    /**
     * Takes the values of the other area; id and sequence stay.
     */
    public void merge(CadastroImobiliarioAreaVerde areaVerde) {
        setArea(areaVerde.getArea());
        setDescricao(areaVerde.getDescricao());
    }

    /**
     * New area with the same sequence and values, without id.
     */
    public CadastroImobiliarioAreaVerde copy() {
        CadastroImobiliarioAreaVerde copia = new CadastroImobiliarioAreaVerde();
        copia.setSequencia(sequencia);
        copia.setArea(area);
        copia.setDescricao(descricao);
        return copia;
    }
}
