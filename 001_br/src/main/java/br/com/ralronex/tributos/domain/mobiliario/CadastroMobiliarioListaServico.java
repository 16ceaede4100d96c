/*
 * Maps TRIBMOBILIARIOLISTASERVICO, which links a business to one item of the ISS service list. The
 * row has no back reference and no audit annotation. It carries only its sequence-generated id and
 * the required item.
 */
package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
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
 * An item of the ISS service list a business provides. The parent writes the link column.
 */
@Entity
@Table(name = "TRIBMOBILIARIOLISTASERVICO")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroMobiliarioListaServico implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBMOBILIARIOLISTASERV_ID", applyOnMerge = true)
    private Long id;

    /**
     * Joins on ListaServico's own listaservico key column rather than on a surrogate id. The item
     * is required.
     */
    @ManyToOne
    @JoinColumn(name = "listaservico", referencedColumnName = "listaservico", nullable = false)
    private ListaServico listaServico;
}
