package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.validator.constraints.Length;

/**
 * Parâmetro de ITBI: a dívida em que o imposto é lançado, o prazo de pagamento, as alíquotas e os
 * tributos cobrados em cada tipo de transmissão, o modelo de boleto e o termo de isenção.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "tribparametroitbi")
public class ParametroItbi implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "parametroitbi")
    private Long id;

    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean ativo = Boolean.TRUE;

    /**
     * The property is transferred to the buyers once the ITBI is paid.
     */
    @Column(name = "transfautomatica")
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean transferenciaAutomatica = Boolean.FALSE;

    /**
     * Code of the dívida the ITBI debts are launched in.
     */
    @Column(name = "guiarecolhimento")
    private Long divida;

    /**
     * Days from the launch to the due date.
     */
    private Long prazoPagamento;

    @Column(name = "aliquota")
    private BigDecimal aliquotaNormal;

    @Column(name = "aliquotafinanc")
    private BigDecimal aliquotaFinanciado;

    @Column(name = "aliquotafinancavista")
    private BigDecimal aliquotaFinanciadoAVista;

    private BigDecimal aliquotaAnuencia;

    @Column(name = "receitapadrao")
    private String tributoPadrao;

    @Column(name = "receitaavista")
    private String tributoAVista;

    @Column(name = "receitafinanciado")
    private String tributoFinanciado;

    @Column(name = "receitaanuencia")
    private String tributoAnuencia;

    /**
     * The debt's tributos come from the calculation formulas of the dívida instead of the ITBI
     * values.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean utilizaFormulaCalculo = Boolean.FALSE;

    @ManyToOne
    @JoinColumn(name = "modelobloqueto")
    private ModeloBoleto modeloBoleto;

    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne
    @JoinColumns({@JoinColumn(name = "modulotermoisencao", referencedColumnName = "modulo"),
            @JoinColumn(name = "tiporelatoriotermoisencao", referencedColumnName = "tiporelatorio"),
            @JoinColumn(name = "relatoriotermoisencao", referencedColumnName = "relatorio")})
    private Relatorio termoIsencao;

    /**
     * Motivo de desconto aplicado ao débito de ITBI em dívida ativa ou em juízo.
     */
    @ManyToOne
    @JoinColumn(name = "motivodescontodividaativa", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoDeducaoPadraoDividaAtiva;

    /**
     * Motivo de desconto aplicado ao débito de ITBI do exercício.
     */
    @ManyToOne
    @JoinColumn(name = "motivodescontoexercicio", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoDeducaoPadraoExercicio;

}
