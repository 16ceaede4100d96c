package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Carnê emitido para um débito, com a forma de pagamento comum aos seus boletos (nula quando
 * diferem). O id é o do débito. Sem chave estrangeira para tribcarne: a exclusão do carnê não
 * passa por este registro, que lê então carnê nulo até o próximo carnê do débito o regravar.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribdebitocarne")
public class DebitoCarne implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "iddebito")
    private Long id;

    @ManyToOne
    @JoinColumns(value = {
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "carne", referencedColumnName = "carne")
    }, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @NotFound(action = NotFoundAction.IGNORE)
    private Carne carne;

    private Long formaPagamento;

}
