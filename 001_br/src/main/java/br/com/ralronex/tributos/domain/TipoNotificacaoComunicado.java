/*
 * Maps a row of tribtiponotificacao to a notice type that names the report that prints it, reached
 * through a three-column key, and a filter type. Lombok's @Data supplies accessors and toString,
 * while equality rests on id alone, so two unsaved instances with null ids compare equal.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.validator.constraints.Length;

/**
 * Tipo de notificação de um comunicado: o relatório que o imprime e o filtro que define os
 * sub-relatórios.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribtiponotificacao")
public class TipoNotificacaoComunicado implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "tiponotificacao")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    /**
     * With NotFoundAction.IGNORE, a modulo/tiporelatorio/relatorio triple that matches no
     * Relatorio row loads as null instead of failing, so callers must handle a null relatorio.
     */
    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne
    @JoinColumns({@JoinColumn(name = "modulo", referencedColumnName = "modulo"),
            @JoinColumn(name = "tiporelatorio", referencedColumnName = "tiporelatorio"),
            @JoinColumn(name = "relatorio", referencedColumnName = "relatorio")})
    private Relatorio relatorio;

    @Column(name = "tipofiltro", length = 1)
    private TipoFiltroNotificacaoComunicado tipoFiltro;

}
