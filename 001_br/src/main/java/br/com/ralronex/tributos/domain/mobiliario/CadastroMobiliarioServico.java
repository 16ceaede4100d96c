/*
 * Maps TRIBMOBILIARIOSERVICO, which links a business cadastro to a row of the general service
 * table (TRIBSERVICO). Both sides join on surrogate idkey columns, unlike the catalogue links that
 * join on code columns, and neither column may be null.
 */
package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Servico;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A service (TRIBSERVICO) linked to a business.
 */
@Entity
@Table(name = "TRIBMOBILIARIOSERVICO")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroMobiliarioServico implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBMOBILIARIOSERVICO_ID", applyOnMerge = true)
    private Long id;

    /**
     * Lazy and hidden from JSON, so reading or serializing a service entry does not load the
     * parent cadastro. The entry must have its cadastro set before it is flushed.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tribcadastromobiliario_idkey", nullable = false)
    private CadastroMobiliario cadastroMobiliario;

    @ManyToOne
    @JoinColumn(name = "tribservico_idkey", referencedColumnName = "idkey", nullable = false)
    private Servico servico;
}
