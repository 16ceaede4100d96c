package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Conta bancária da entidade. Convênios, lotes e pagamentos a referenciam pela entidade e pelo
 * código da conta (coluna contabancaria).
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "entidade", "contaBancaria", "descricao"})
@Entity
@Table(name = "contabancaria")
public class ContaBancaria implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "id")
    @EloSequence
    private Long id;

    @NotNull(message = "Entidade é obrigatória")
    private Long entidade;

    @NotNull(message = "Código da conta é obrigatório")
    @Column(name = "contabancaria")
    @Caption("Código")
    private Long contaBancaria;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    @ManyToOne
    @JoinColumn(name = "idagencia")
    @Caption("Agência")
    private Agencia agencia;

    @Length(max = 20)
    @Caption("Conta")
    private String conta;

    /**
     * Account of the chart of accounts that receives the collected amounts.
     */
    @Caption("Conta Contábil")
    private Long localContabil;

    /**
     * Marks accounts that receive tax collection.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean contaArrecadacao = Boolean.FALSE;

    /**
     * Collection lots of this account may be sent to accounting.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean integraArrecadacao = Boolean.FALSE;

}
