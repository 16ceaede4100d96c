/*
 * Entity for the agencia table: a bank branch with its Banco, branch number and description.
 * Equality uses only id, so two unsaved instances that both have a null id compare equal.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Agência de um banco. O número da agência pode trazer máscara e dígito, como "1234-5".
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "agencia")
public class Agencia implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * ManyToOne is eager by JPA default, so loading a branch also loads its Banco.
     */
    @ManyToOne
    @JoinColumn(name = "banco")
    @Caption("Banco")
    private Banco banco;

    /**
     * Ten characters at most, mask and digit included.
     */
    @Length(max = 10)
    @Caption("Agência")
    private String agencia;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

}
