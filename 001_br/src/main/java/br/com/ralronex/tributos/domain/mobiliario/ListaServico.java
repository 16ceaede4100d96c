/*
 * Catalogue entity for triblistaservico: one service-list item with its code, a description of up
 * to 1000 characters and its rate (aliquota). The listaservico key column is what business entries
 * join on, and equality and hash use only the id.
 */
package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;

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
 * An item of the service list of the ISS law (LC 116/2003).
 */
@Entity
@Table(name = "triblistaservico")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
@NoArgsConstructor
public class ListaServico implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "listaservico")
    private Long id;

    @Column(length = 20)
    private String codigo;

    @Column(length = 1000)
    private String descricao;

    private BigDecimal aliquota;
}
