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
 * Interest code of the title (CNAB 240): 1 value per day, 2 monthly rate. id_2 is the code another bank's layout uses for the same option.
 */
@Getter
@Setter
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
@Entity
@Table(name = "TRIBCNAB240CODIGOJUROS")
public class CNAB240CodigoJuros implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "codigojuros")
    private Long id;

    @Column(name = "id_2")
    private Long id_2;

    private String descricao;
}
