package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.Data;

/**
 * Chave do boleto manual: a chave do boleto (entidade, exercício e número) a que se refere.
 */
@Embeddable
@Data
public class BoletoManualID implements Serializable {

    private Long entidade;

    private Long exercicioBloqueto;

    private Long bloqueto;

    /**
     * The key of the given boleto, which must already have its number.
     */
    public static BoletoManualID from(Bloqueto boleto) {
        final BoletoManualID id = new BoletoManualID();
        id.entidade = boleto.getEntidade();
        id.exercicioBloqueto = boleto.getExercicioBloqueto();
        id.bloqueto = boleto.getBloqueto();
        return id;
    }
}
