package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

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
 * Usuário do sistema (login do AISE). Com permissão total de dívida pode lançar em qualquer dívida
 * sem permissão por dívida.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "usuario")
public class Usuario implements EloEntity<String>, Serializable {

    @Id
    @Column(name = "usuario")
    @Length(max = 250)
    private String id;

    @Length(max = 150)
    @Caption("Nome")
    private String nome;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean permissaoTotalDivida = Boolean.FALSE;

}
