/*
 * JPA entity for a bank, keyed by the column named "banco", with a document fee and a description.
 * Named Long constants hold fixed numeric bank codes for other code to compare against.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "Banco")
public class Banco implements EloEntity<Long> {

    /**
     * Each constant is a Long, the same type as id.
     */
    public static final Long CODIGO_BANCO_BRASIL = 1L;
    public static final Long CODIGO_BANCO_ITAU = 341L;
    public static final Long CODIGO_SANTANDER = 33L;
    public static final Long CODIGO_CAIXA_ECONOMICA = 104L;
    public static final Long CODIGO_BRADESCO = 237L;
    public static final Long CODIGO_SICREDI = 748L;
    public static final Long CODIGO_SICOOB = 756L;
    public static final Long CODIGO_CRESOL = 133L;

    @Id
    @EloSequence
    @Column(name = "banco")
    private Long id;

    /**
     * Starts at zero rather than null, so fee arithmetic on a new instance does not hit a null.
     */
    @Caption("Taxa doc.")
    private BigDecimal taxaDoc = BigDecimal.ZERO;

    @Caption("Descrição")
    @Length(max = 100)
    private String descricao;

}
