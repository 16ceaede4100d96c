/*
 * Maps a configurable owner link of tribvinculo: a description, its TipoVinculo kind, an active
 * flag that defaults to TRUE, and the register types it applies to. toString prints only id and
 * description, so it does not load the register types.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Vínculo de um proprietário com o cadastro (principal, corresponsável, devedor solidário...), com
 * os tipos de cadastro em que pode ser usado.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "tribvinculo")
public class Vinculo implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "vinculo")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    @Caption("Tipo de Vínculo")
    private TipoVinculo tipoVinculo;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean ativo = Boolean.TRUE;

    // Each entry is a row of tribvinculotipocadastro keyed by vinculo; with no order column
    // Hibernate treats the list as a bag and rewrites all rows of a link when the list changes.
    @ElementCollection
    @CollectionTable(name = "tribvinculotipocadastro",
            joinColumns = @JoinColumn(name = "vinculo", referencedColumnName = "vinculo"))
    @Column(name = "tipocadastro")
    private List<TipoCadastro> tiposCadastro = new ArrayList<>();

}
