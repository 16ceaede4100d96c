package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Field;
import org.hibernate.validator.constraints.Length;

/**
 * Quadra de um setor. O setor grava a ligação (TRIBSETOR_IDKEY) pela sua lista de quadras; os
 * códigos de distrito e setor ficam também na quadra, para as tabelas que a referenciam por eles.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "quadra"})
@Entity
@Table(name = "tribsetorquadra")
public class SetorQuadra implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * Read-only: the setor's list writes this column.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBSETOR_IDKEY", referencedColumnName = "idkey", insertable = false, updatable = false)
    private Setor setor;

    // The same column as a plain value, for the tables that refer to a quadra by setor and code.
    @JsonIgnore
    @Column(name = "TRIBSETOR_IDKEY", insertable = false, updatable = false)
    private Long idSetor;

    @Field(analyze = Analyze.NO)
    @Length(max = 15)
    @Caption("Quadra")
    @Column(name = "quadra")
    private String quadra;

    @Length(max = 15)
    @Column(name = "distrito")
    private String codigoDistrito;

    @Length(max = 15)
    @Column(name = "setor")
    private String codigoSetor;

    @Length(max = 15)
    @Caption("Quadra Fiscal")
    private String quadraFiscal;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean aprovada = Boolean.FALSE;

    @ManyToOne
    @JoinColumn(name = "TRIBLOTEAMENTO_IDKEY")
    private Loteamento loteamento;

    @Length(max = 4000)
    private String observacao;

}
