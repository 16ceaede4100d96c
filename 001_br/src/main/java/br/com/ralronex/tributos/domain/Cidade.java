/*
 * Maps a city in the shared table cidade, keyed by its own column cidade. Besides the description
 * and UF it holds the country, the IBGE and national codes, an active flag and creation audit
 * fields.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Cidade do cadastro comum, com a sigla da sua unidade da federação e o código IBGE.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao", "unidadeFederacao"})
@Entity
@Table(name = "cidade")
public class Cidade implements EloEntity<Long>, Serializable {

    // Assigned, not generated: there is no @EloSequence here, so a new city needs its id set
    // beforehand.
    @Id
    @Column(name = "cidade")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    @Length(max = 30)
    private String descricaoAbreviada;

    // Column uf holds the two-letter abbreviation, e.g. "PR".
    @Column(name = "uf")
    @Length(max = 2)
    @Caption("UF")
    private String unidadeFederacao;

    private Long pais;

    @Caption("Código IBGE")
    private Long codigoIbge;

    private Long codigoNacional;

    // Stored as text through BooleanToStringConverter. It starts true, so a new city is active
    // unless set otherwise.
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean ativa = Boolean.TRUE;

    private LocalDate dataCriacao;

    @Length(max = 60)
    private String programa;

    @Length(max = 250)
    private String usuario;

    private Long idUnico;

}
