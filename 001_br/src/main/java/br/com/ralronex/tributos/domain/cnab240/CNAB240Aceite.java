/*
 * Maps one row of the acceptance lookup table. Because the key field is named id, Lombok's getId
 * and setId already satisfy EloEntity and no overrides are needed.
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
 * Acceptance flag of the title (CNAB 240). id_2 is the code sent to the bank.
 */
@Getter
@Setter
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
@Entity
@Table(name = "TRIBCNAB240ACEITE")
public class CNAB240Aceite implements EloEntity<Long>, Serializable {

    /**
     * The key column is aceite, and equality, hash and toString use this field only.
     */
    @Id
    @Column(name = "aceite")
    private Long id;

    @Column(name = "id_2")
    private Long id_2;

    private String descricao;
}
