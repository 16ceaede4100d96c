/*
 * Persists a cartório in tribcartorio with a description, a CNPJ and a code. @Caption gives each
 * field its label.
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
 * Cartório de protesto ou de distribuição de títulos.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribcartorio")
public class Cartorio implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idcartorio")
    @EloSequence
    private Long id;

    @Length(max = 150)
    @Caption("Descrição")
    private String descricao;

    /**
     * Text of up to 20 characters, so a masked CNPJ of 18 characters fits; no format check is made
     * here.
     */
    @Length(max = 20)
    @Caption("CNPJ")
    private String cnpj;

    @Length(max = 10)
    @Caption("Código")
    private String codigo;

}
