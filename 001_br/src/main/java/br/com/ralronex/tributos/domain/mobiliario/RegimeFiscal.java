/*
 * Catalogue entity for tribregimefiscal: a regime id in the idregimefiscal column and its
 * description. The business regime rows and RegimeFiscalPeriodo both join on that column, and two
 * instances are equal when their ids match.
 */
package br.com.ralronex.tributos.domain.mobiliario;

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
 * A tax regime a business can be in (Simples Nacional, MEI, estimated, ...).
 */
@Entity
@Table(name = "tribregimefiscal")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
@NoArgsConstructor
public class RegimeFiscal implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idregimefiscal")
    private Long id;

    @Column(length = 250)
    private String descricao;
}
