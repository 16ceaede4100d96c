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
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Conta bancária de uma pessoa. O código numera as contas da pessoa; a principal é a de código
 * igual à sequenciaBanco da pessoa.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "codigo"})
@Entity
@Table(name = "pessoabanco")
public class BancoPessoa implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    @Caption("Código")
    private Long codigo;

    @ManyToOne
    @JoinColumn(name = "banco")
    @Caption("Banco")
    private Banco banco;

    @Length(max = 10)
    @Caption("Agência")
    private String agencia;

    @Length(max = 20)
    @Caption("Conta")
    private String conta;

}
