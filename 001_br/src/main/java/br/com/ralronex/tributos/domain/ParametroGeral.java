/*
 * Maps one row of parametrogeral: a module code, a parameter key, and an optional text value and
 * description, each string capped by bean validation. Unlike the per-exercise parameter it has no
 * exercise link.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Parâmetro geral de um módulo, identificado pela chave do parâmetro (ver ParametroGeralEnum). O
 * valor é guardado como texto.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "modulo", "parametro", "valor"})
@Entity
@Table(name = "parametrogeral")
public class ParametroGeral implements EloEntity<Long>, Serializable {

    // equals and hashCode compare only this id.
    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    @NotNull
    @Length(max = 2)
    private String modulo;

    @NotNull
    @Length(max = 50)
    @Caption("Parâmetro")
    private String parametro;

    // Every parameter is stored here as text of up to 4000 characters, and null passes validation.
    @Length(max = 4000)
    @Caption("Valor")
    private String valor;

    @Length(max = 250)
    @Caption("Descrição")
    private String descricao;

}
