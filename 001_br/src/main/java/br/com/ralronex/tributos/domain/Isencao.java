/*
 * Maps a tax exemption or reduction record. For each class of tributo (imposto, taxa,
 * contribuição, receita não tributária) it holds whether the class is exempt, whether it is
 * accounted, whether a reduction applies and the reduction value. It also links to the deduction
 * reason, the deduction type and the legal act. Every flag is a Boolean stored as text through
 * BooleanToStringConverter and starts as FALSE, and every reduction value starts at zero, so a new
 * instance grants nothing until fields are set.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Isenção (ou redução) tributária: que classes de tributo isenta ou reduz e em que percentual, o
 * ato legal que a concede e o motivo de dedução usado na baixa dos débitos isentos.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "tribisencao")
public class Isencao implements EloEntity<Long>, Serializable {

    // Unlike the sequenced entities in this package, this key carries no EloSequence annotation.
    @Id
    @Column(name = "isencao")
    private Long id;

    @Length(max = 150)
    @Caption("Descrição")
    private String descricao;

    // Each of these flags is persisted as text by BooleanToStringConverter, and each FALSE default
    // keeps a fresh record from exempting anything.
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean isentoImposto = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean isentoTaxa = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean isentoContribuicao = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean isentoReceitaNaoTributaria = Boolean.FALSE;

    // The contabiliza flags follow the same per-class pattern as the isento flags above. The first
    // one covers imposto, since it has no suffix.
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean contabiliza = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean contabilizaTaxa = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean contabilizaContribuicao = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean contabilizaReceitaNaoTributaria = Boolean.FALSE;

    // The reducao flags pair with the valorReducao fields below, one pair per class of tributo.
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean reducaoImposto = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean reducaoTaxa = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean reducaoContribuicao = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean reducaoReceitaNaoTributaria = Boolean.FALSE;

    // Starts at zero, matching the FALSE default of reducaoImposto.
    private BigDecimal valorReducaoImposto = BigDecimal.ZERO;

    private BigDecimal valorReducaoTaxa = BigDecimal.ZERO;

    private BigDecimal valorReducaoContribuicao = BigDecimal.ZERO;

    private BigDecimal valorReducaoReceitaNaoTributaria = BigDecimal.ZERO;

    // The join column is named motivodesconto on both sides, even though the field type is
    // MotivoDeducao.
    @ManyToOne
    @JoinColumn(name = "motivodesconto", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoDeducao;

    @ManyToOne
    @JoinColumn(name = "tipodeducao", referencedColumnName = "tipodeducao")
    private TipoDeducao tipoDeducao;

    // No referencedColumnName is given, so idato joins to the primary key of Ato.
    @ManyToOne
    @JoinColumn(name = "idato")
    private Ato ato;

    // The remaining status and approval flags use the same text conversion and FALSE default.
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean novo = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean inativo = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean geraAlvara = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean aprovacaoIsencaoRemissaoTaxa = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean aprovacaoIsencaoRemissaoAlvara = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean aprovacaoIsencaoRemissaoIss = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean aprovacaoIsencaoRemissaoHabite = Boolean.FALSE;

}
