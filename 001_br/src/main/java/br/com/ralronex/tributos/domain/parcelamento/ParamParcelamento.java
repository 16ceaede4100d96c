/*
 * JPA entity that stores one set of installment-plan parameters, with Lombok generating the
 * accessors and basing equality and hashing on id alone. Several many-to-one links resolve through
 * Hibernate join formulas. Those formulas combine this row's entidade and exercicio, or a fixed
 * module literal, with a per-link column, so the same columns take part in many joins. Six child
 * collections are owned by this entity, which cascades every operation to them and deletes
 * orphans. A few hand-written methods derive the next sequence numbers for children, expose a
 * sorted view of one collection, map the active flag onto desativado and build a reduced DTO.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Ato;
import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.domain.ModeloBoleto;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.domain.SituacaoParcelamento;
import br.com.ralronex.tributos.domain.Tributo;
import br.com.ralronex.tributos.domain.relatorio.Relatorio;
import br.com.ralronex.tributos.dto.ParamParcelamentoDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.validator.constraints.Length;

@Getter
@Setter
@NoArgsConstructor
@ToString(of = { "id", "tipo", "descricao", "exercicio" })
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "TRIBPARAMPARCELAMENTO")
public class ParamParcelamento implements EloEntity<Long>, Serializable {

    // Added to the highest existing child sequence to produce the next one, so numbering continues
    // one past the maximum.
    private static final Long ACRESCIMO_DE_SEQUENCIA = 1L;

    // Primary key, filled from the named database sequence through the project's sequence
    // annotation.
    @Id
    @EloSequence(sequenceName = "S05IDPARAMETROPARCELAMENTO")
    @Column(name = "idparametroparcelamento")
    private Long id;
    // New instances start as an ordinary installment plan unless the caller changes the type.
    private TipoParcelamento tipo = TipoParcelamento.PARCELAMENTO;
    @Column(name = "descricao")
    @Length(max = 250)
    @NotNull
    private String descricao;
    @ManyToOne
    @JoinColumn(name = "motivodesconto", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoDeducao;
    @ManyToOne
    @JoinColumn
    private FormaCorrecao formaCorrecao;
    // The act is found by two values together: this row's entidade (read through a formula, so the
    // join writes nothing) and the fundamentolegal column matched against idato.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({ @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "fundamentolegal", referencedColumnName = "idato")) })
    private Ato ato;
    private Long numeroParcela;
    private Long numeroParcelaRequerimento;
    @Column(name = "numeroparcelaporsituacao")
    private Boolean numeroParcelaSituacao;
    @Column(name = "numeroparcelaporvalor")
    private Boolean numeroParcelaValor;
    private Boolean cobraExpediente;
    private Long entidade;
    private Long exercicio;
    // Resolved by this row's entidade and exercicio plus the receitaexpediente column, so changing
    // entidade or exercicio changes which tax record this points to.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({ @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(formula = @JoinFormula(value = "exercicio", referencedColumnName = "exercicio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "receitaexpediente", referencedColumnName = "receita")) })
    private Tributo taxaExpediente;
    // Monetary parameters default to zero rather than null, so new instances can be used in
    // arithmetic before they are filled in.
    private BigDecimal valorExpediente = BigDecimal.ZERO;
    private BigDecimal valorMinimoParcela = BigDecimal.ZERO;
    private ParcelamentoTipoDesconto tipoDesconto;
    private FormaCobrancaJurosParcelamento tipoJurosFinanciamento;
    // Required, and the validator rejects it when it is null, empty or only whitespace; it may be
    // up to 4000 characters.
    @NotBlank
    @Length(max = 4000)
    private String filtroDebito;
    @Column(name = "jurosFinanSobreCorrecao")
    private Boolean jurosFinanciamentoSobreCorrecao;
    @Column(name = "jurosFinanSobreJuros")
    private Boolean jurosFinanciamentoSobreJuros;
    @Column(name = "jurosFinanSobreMulta")
    private Boolean jurosFinanciamentoSobreMulta;
    @Column(name = "jurosFinanSobrePrincipal")
    private Boolean jurosFinanciamentoSobrePrincipal;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({ @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(formula = @JoinFormula(value = "exercicio", referencedColumnName = "exercicio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "receitaJurosFinan", referencedColumnName = "receita")) })
    private Tributo tributoJurosFinanciamento;
    @Column(name = "taxaUnicaJurosFinan")
    private BigDecimal taxaUnicaJurosFinanciamento = BigDecimal.ZERO;
    private Boolean entradaValorIgual;
    // Reports are keyed by the literal module value '05' plus two columns; when no row matches,
    // IGNORE gives null instead of a lookup failure.
    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne
    @JoinColumnsOrFormulas({ @JoinColumnOrFormula(formula = @JoinFormula(value = "'05'", referencedColumnName = "modulo")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "tiporelatorio", referencedColumnName = "tiporelatorio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "relatorio", referencedColumnName = "relatorio")) })
    private Relatorio relatorio;
    @Column(name = "sequenciaemissao")
    private Long sequenciaEmissaoRelatorio;
    private BigDecimal descontoPrincipal = BigDecimal.ZERO;
    private BigDecimal descontoJuros = BigDecimal.ZERO;
    private BigDecimal descontoMulta = BigDecimal.ZERO;
    private BigDecimal descontoCorrecao = BigDecimal.ZERO;
    // Starts false; getAtivo and setAtivo invert this flag, so it must not be null when they are
    // used.
    private Boolean desativado = Boolean.FALSE;
    // This and the next three discount revenues share the entidade/exercicio formulas and differ
    // only in the receipt column they join on.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({ @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(formula = @JoinFormula(value = "exercicio", referencedColumnName = "exercicio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "receitaDesconto", referencedColumnName = "receita")) })
    private Tributo tributoDesconto;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({ @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(formula = @JoinFormula(value = "exercicio", referencedColumnName = "exercicio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "receitaDescontoJuros", referencedColumnName = "receita")) })
    private Tributo tributoDescontoJuros;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({ @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(formula = @JoinFormula(value = "exercicio", referencedColumnName = "exercicio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "receitaDescontoMulta", referencedColumnName = "receita")) })
    private Tributo tributoDescontoMulta;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({ @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(formula = @JoinFormula(value = "exercicio", referencedColumnName = "exercicio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "receitaDescontoCorrecao", referencedColumnName = "receita")) })
    private Tributo tributoDescontoCorrecao;
    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne
    @JoinColumnsOrFormulas({ @JoinColumnOrFormula(formula = @JoinFormula(value = "'05'", referencedColumnName = "modulo")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "tipoRelatorioBloqueto", referencedColumnName = "tiporelatorio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "relatorioBloqueto", referencedColumnName = "relatorio")) })
    private Relatorio relatorioBoleto;
    private Boolean parcelamentoIndividual;
    @Column(name = "descontopagtoavista")
    private BigDecimal descontoPagamVista = BigDecimal.ZERO;
    @ManyToOne
    @JoinColumn(name = "motivodescontoquitacao", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoDeducaoQuitacao;
    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne
    @JoinColumnsOrFormulas({ @JoinColumnOrFormula(formula = @JoinFormula(value = "'05'", referencedColumnName = "modulo")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "tipoRelatorioBloquetoCarne", referencedColumnName = "tiporelatorio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "relatorioBloquetoCarne", referencedColumnName = "relatorio")) })
    private Relatorio relatorioCarne;
    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne
    @JoinColumnsOrFormulas({ @JoinColumnOrFormula(formula = @JoinFormula(value = "'05'", referencedColumnName = "modulo")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "tipoRelatorioSimulacao", referencedColumnName = "tiporelatorio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "relatorioSimulacao", referencedColumnName = "relatorio")) })
    private Relatorio relatorioSimulacao;
    private Boolean utilizaSac;
    @ManyToOne
    @JoinColumn(name = "motivoestorno", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoEstorno;
    private Long numeroParcelasVencidas;
    @ManyToOne
    @JoinColumn
    private FormaPagamento formaPagamento;
    private Boolean utilizaExercicioLogado;
    @ManyToOne
    @JoinColumn(name = "motivoDescontoFinan", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoDeducaoFinanciamento;
    private Boolean bloqueioJudicial;
    @ManyToOne
    @JoinColumn
    private SituacaoParcelamento situacao;
    @ManyToOne
    @JoinColumn(name = "modelobloqueto")
    private ModeloBoleto modeloBoleto;
    private Long dataVencimento;
    private Boolean disponivelCidadao;
    @Length(max = 4000)
    private String termoConfissaoDivida;
    // The children reference this entity through a field inside their composite id. Cascade ALL
    // with orphanRemoval means an element removed from this list is deleted when the session
    // flushes.
    @OneToMany(mappedBy = "id.parametroParcelamento", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ParamParcelamentoEntrada> entradas = new ArrayList<>();
    @OneToMany(mappedBy = "id.parametroParcelamento", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ParamParcelamentoParcelaSituacao> parcelasSituacao = new ArrayList<>();
    @OneToMany(mappedBy = "id.parametroParcelamento", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ParamParcelamentoParcelaPorValor> parcelasPorValor = new ArrayList<>();
    @OneToMany(mappedBy = "id.parametroParcelamento", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ParamParcelamentoDescontoParcela> descontosPorParcela = new ArrayList<>();
    // Unlike the collections above, these children map the parent directly rather than through
    // their id.
    @OneToMany(mappedBy = "parametroParcelamento", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ParamParcelamentoDescontoDivida> descontosPorDivida = new ArrayList<>();
    @OneToMany(mappedBy = "paramParcelamento", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ParamParcelamentoOutrasTaxas> outrasTaxas = new ArrayList<>();
    @Column(name = "valorMinimoParcelamento")
    private BigDecimal valorMinimoParcelamento = BigDecimal.ZERO;

    // Returns one more than the highest entry number among the entrances. An entrance with no id,
    // or with an id whose entry number is null, counts as 0. Example: numbers 1 and 3 plus one
    // entrance without an id give max 3, so the result is 4. An empty list gives 0 + 1 = 1.
    public Long getNumeroProximaEntrada() {
        return getEntradas().stream().map(entrada -> {
            if (entrada.getId() != null && (entrada.getId() == null || entrada.getId().getEntrada() != null)) {
                return entrada.getId().getEntrada();
            } else {
                return 0L;
            }
        }).reduce(Long::max).orElse(0L) + ParamParcelamento.ACRESCIMO_DE_SEQUENCIA;
    }

    // Same rule as getNumeroProximaEntrada, applied to the per-installment discounts' sequence.
    // Sequences 2 and 5 give 6, and an empty list gives 1.
    public Long getSequenciaProximoDescontoPorParcela() {
        return getDescontosPorParcela().stream().map(desconto -> {
            if (desconto.getId() != null && (desconto.getId() == null || desconto.getId().getSequencia() != null)) {
                return desconto.getId().getSequencia();
            } else {
                return 0L;
            }
        }).reduce(Long::max).orElse(0L) + ParamParcelamento.ACRESCIMO_DE_SEQUENCIA;
    }

    // Serialized under the JSON name parcelasSituacao. It sorts the managed list in place by its
    // elements' natural order before returning it, so each call reorders the entity's own
    // collection.
    @JsonProperty(value = "parcelasSituacao")
    public List<ParamParcelamentoParcelaSituacao> getParcelasSituacaoSorted() {
        Collections.sort(this.parcelasSituacao);
        return this.parcelasSituacao;
    }

    // Hidden from JSON so the sorted getter is the only source of the parcelasSituacao property;
    // it returns the list in its current order without sorting.
    @JsonIgnore
    public List<ParamParcelamentoParcelaSituacao> getParcelasSituacao() {
        return this.parcelasSituacao;
    }

    // Copies only id, description, citizen availability, debt-confession term and the derived
    // active flag; every other parameter and collection is left out of the DTO.
    public ParamParcelamentoDTO toDto() {
        ParamParcelamentoDTO dto = new ParamParcelamentoDTO();
        dto.setId(getId());
        dto.setDescricao(getDescricao());
        dto.setDisponivelCidadao(getDisponivelCidadao());
        dto.setTermoConfissaoDivida(getTermoConfissaoDivida());
        dto.setAtivo(getAtivo());
        return dto;
    }

    // Derived from desativado rather than stored. A null desativado would fail on unboxing with a
    // NullPointerException.
    public Boolean getAtivo() {
        return !this.getDesativado();
    }

    // Stores the negation in desativado, so setAtivo(true) writes false. Passing null throws on
    // unboxing.
    public void setAtivo(Boolean ativo) {
        this.setDesativado(!ativo);
    }

}
