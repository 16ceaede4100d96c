package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.ModeloResposta;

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
 * An answer of the business's bulletin (boletim): the model answer chosen and, for free fields,
 * the value typed. The parent writes the link column.
 */
@Entity
@Table(name = "TRIBBOLETIMMOBILIARIO")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class BoletimMobiliario implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBBOLETIMMOBILIARIO_ID", applyOnMerge = true)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "modeloresposta")
    private ModeloResposta modeloResposta;

    @Column(length = 4000)
    private String valor;
}
