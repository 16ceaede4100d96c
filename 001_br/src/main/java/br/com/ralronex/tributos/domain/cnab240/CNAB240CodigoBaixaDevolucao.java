/*
 * Maps one row of the write-off/return code table, with equality, hash and toString based on
 * codigo only.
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
 * Write-off/return code of the title (CNAB 240).
 */
@Getter
@Setter
@ToString(of = "codigo")
@EqualsAndHashCode(of = "codigo")
@NoArgsConstructor
@Entity
@Table(name = "TRIBCNAB240CODIGOBAIXADEVOLUCAO")
public class CNAB240CodigoBaixaDevolucao implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "codigobaixadevolucao")
    private Long codigo;

    private String descricao;

    /**
     * Lombok names this field's accessors getCodigo and setCodigo, so getId and setId are written
     * out to give EloEntity its id, and both are backed by codigo.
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
