package br.com.ralronex.tributos.domain.imobiliario;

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
 * An answer of a building segment's bulletin (boletim): the model answer chosen and, for free
 * fields, the value typed.
 */
@Entity
@Table(name = "TRIBBOLETIMIMOBSEGMENTO")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class BoletimImobiliarioSegmento implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBBOLETIMIMOBSEGMENTO_ID", applyOnMerge = true)
    private Long id;

    @Column(name = "TRIBIMOBILIARIOSEGMENTO_IDKEY", nullable = false)
    private Long idImobiliarioSegmento;

    @ManyToOne
    @JoinColumn(name = "modeloresposta", nullable = false)
    private ModeloResposta modeloResposta;

    @Column(length = 4000)
    private String valor;

    /**
     * Takes the answer of the other row; id and segment stay.
     */
    public void merge(BoletimImobiliarioSegmento boletimImobiliarioSegmento) {
        setModeloResposta(boletimImobiliarioSegmento.getModeloResposta());
        setValor(boletimImobiliarioSegmento.getValor());
    }
}
