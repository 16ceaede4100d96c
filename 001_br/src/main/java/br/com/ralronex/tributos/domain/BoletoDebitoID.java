/*
 * Embeddable key of a boleto debit: the boleto's entidade, exercício and number, plus a ManyToOne
 * to its DebitoParcelaTributo joined on iddebitoparcelareceita. equals and hashCode use all four
 * parts; toString prints only the first three.
 */
package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Chave do débito de um boleto: o boleto (entidade, exercício e número) e a parcela-tributo
 * cobrada.
 */
@Getter
@Setter
@EqualsAndHashCode(of = {"entidade", "exercicioBoleto", "boleto", "debitoParcelaTributo"})
@ToString(of = {"entidade", "exercicioBoleto", "boleto"})
@Embeddable
public class BoletoDebitoID implements Serializable {

    private Long entidade;

    // The field exercicioBoleto maps to column exercicioBloqueto; of fills it from
    // getExercicioBloqueto.
    @Column(name = "exercicioBloqueto")
    private Long exercicioBoleto;

    @Column(name = "bloqueto")
    private Long boleto;

    // Eager by ManyToOne default; the join targets the iddebitoparcelareceita column on the
    // parcela-tributo side.
    @ManyToOne
    @JoinColumn(name = "iddebitoparcelareceita", referencedColumnName = "iddebitoparcelareceita")
    private DebitoParcelaTributo debitoParcelaTributo;

    // Copies the boleto's numbers rather than keeping the boleto, so later changes to the boleto
    // do not reach the key.
    public static BoletoDebitoID of(Bloqueto boleto, DebitoParcelaTributo debitoParcelaTributo) {
        final BoletoDebitoID id = new BoletoDebitoID();
        id.entidade = boleto.getEntidade();
        id.exercicioBoleto = boleto.getExercicioBloqueto();
        id.boleto = boleto.getBloqueto();
        id.debitoParcelaTributo = debitoParcelaTributo;
        return id;
    }
}
