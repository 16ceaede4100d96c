/*
 * Holds a real-estate agency: its name, CRECI, active flag, its entry in the general register and
 * the imóveis it administers. Both relations are lazy and hidden from JSON. Serializing an agency
 * therefore neither loads nor emits its register entry or its imóveis.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliario;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Imobiliária que administra imóveis, identificada pelo seu cadastro.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "nome"})
@Entity
@Table(name = "tribimobiliaria")
public class Imobiliaria implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    // The length limits here and on creci are checked only by bean validation, and neither field
    // is required.
    @Length(max = 150)
    @Caption("Nome")
    private String nome;

    @Length(max = 20)
    @Caption("CRECI")
    private String creci;

    // Joined through the register's id column. Because the fetch is lazy, reading it after the
    // loading session has closed can fail to initialize.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY")
    private CadastroGeral cadastroGeral;

    // Stored through BooleanToStringConverter; new agencies start active.
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean ativo = Boolean.TRUE;

    /**
     * The imóveis the agency administers.
     */
    @JsonIgnore
    @OneToMany(mappedBy = "imobiliaria", fetch = FetchType.LAZY)
    private List<CadastroImobiliario> cadastros = new ArrayList<>();

}
