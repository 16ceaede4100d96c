/*
 * Maps a vehicle row of tribveiculo under a generated id, with plate, description, Renavam number
 * and year of manufacture.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Veículo vinculado a cadastros mobiliários (táxis, transporte).
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribveiculo")
public class Veiculo implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idveiculo")
    @EloSequence
    private Long id;

    @Length(max = 10)
    @Caption("Placa")
    private String placa;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    /**
     * Held as text, not a number, so a value with leading zeros keeps them.
     */
    @Length(max = 20)
    @Caption("Renavam")
    private String renavam;

    /**
     * A plain Long with no range check, so any year, or null, is accepted.
     */
    @Caption("Ano de Fabricação")
    private Long anoFabricacao;

}
