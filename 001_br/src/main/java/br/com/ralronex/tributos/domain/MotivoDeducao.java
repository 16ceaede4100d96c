/*
 * Maps a deduction reason held per entity and fiscal year, with a required deduction type and an
 * optional TCE operation type. Equality and hash code use only the id. toString shows only the id
 * and description, so it does not walk the associations.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Motivo de dedução (desconto, cancelamento, estorno) de débitos, por entidade e exercício.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "tribmotivodesconto")
public class MotivoDeducao implements EloEntity<Long>, Serializable {

    // The key column motivodesconto is the one that PagamentoBoleto and PagamentoNegociado name in
    // their joins, so renaming it affects both.
    @Id
    @Column(name = "motivodesconto")
    @EloSequence(sequenceName = "SEQ_MOTIVODESCONTO")
    private Long id;

    @NotNull(message = "Entidade é obrigatória")
    private Long entidade;

    @NotNull(message = "Exercício é obrigatório")
    private Long exercicio;

    @NotNull(message = "Descrição é obrigatória")
    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    @NotNull(message = "Tipo de dedução é obrigatório")
    @ManyToOne
    @JoinColumn(name = "tipodeducao", referencedColumnName = "tipodeducao")
    @Caption("Tipo de Dedução")
    private TipoDeducao tipoDeducao;

    // Unlike the deduction type, this association has no @NotNull, so it may stay null.
    @ManyToOne
    @JoinColumn(name = "idtipooperacaotce", referencedColumnName = "idtipooperacaotce")
    @Caption("Tipo de Operação TCE")
    private TipoOperacaoTce tipoOperacaoTce;

}
