/*
 * Protocol subject read from table PTCASSUNTO. Equality is by id, and toString prints the id and
 * the description.
 */
package br.com.ralronex.tributos.domain.protocolo;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Subject (assunto) of the protocol system under which processes are opened.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "PTCASSUNTO")
public class Assunto implements EloEntity<Long>, Serializable {

    // Column assunto; no sequence annotation is present, so the id has to be set explicitly.
    @Id
    @Column(name = "assunto")
    private Long id;

    @Column(length = 250)
    private String descricao;
}
