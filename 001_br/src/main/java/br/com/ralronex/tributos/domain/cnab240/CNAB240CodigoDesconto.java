/*
 * Maps one row of the discount code table keyed by codigodesconto, where equality, hash and
 * toString use codigo alone.
 */
package br.com.ralronex.tributos.domain.cnab240;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Discount code of the title (CNAB 240): 1 fixed value, 2 percentage.
 */
@Getter
@Setter
@ToString(of = "codigo")
@EqualsAndHashCode(of = "codigo")
@NoArgsConstructor
@Entity
@Table(name = "TRIBCNAB240CODIGODESCONTO")
public class CNAB240CodigoDesconto implements EloEntity<Long>, Serializable {

    /**
     * The key field is codigo, not id.
     */
    @Id
    @Column(name = "codigodesconto")
    private Long codigo;

    private String descricao;

    /**
     * The id accessors forward to codigo because Lombok only generates getCodigo and setCodigo
     * here, while EloEntity needs getId and setId.
     */
    @Override
    public Long getId() {
        return codigo;
    }

    @Override
    public void setId(Long id) {
        this.codigo = id;
    }
}
