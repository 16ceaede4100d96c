package br.com.ralronex.tributos.domain;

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
 * An answer of a street frontage's bulletin (boletim): the model answer chosen and, for free
 * fields, the value typed.
 */
@Entity
@Table(name = "TRIBBOLETIMLOGRADOURO")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class BoletimLogradouro implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBBOLETIMLOGRADOURO_ID", applyOnMerge = true)
    private Long id;

    @Column(name = "IDLOGRADOUROTESTADA", nullable = false)
    private Long idLogradouroTestada;

    @ManyToOne
    @JoinColumn(name = "modeloresposta", nullable = false)
    private ModeloResposta modeloResposta;

    @Column(length = 4000)
    private String valor;

    /**
     * Takes the answer of the other row; id and logradouro testada stay.
     */
    public void merge(BoletimLogradouro boletimLogradouro) {
        setModeloResposta(boletimLogradouro.getModeloResposta());
        setValor(boletimLogradouro.getValor());
    }
}
