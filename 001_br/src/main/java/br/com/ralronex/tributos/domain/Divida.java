package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.calculo.domain.TabelaValor;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import net.sf.ehcache.pool.sizeof.annotations.IgnoreSizeOf;

import org.hibernate.validator.constraints.Length;

/**
 * Dívida (guia de recolhimento) de uma entidade num exercício: os tributos que a compõem, as formas
 * de pagamento que oferece e os grupos de vencimento das parcelas. O código da dívida, por entidade
 * e exercício, é o que os débitos guardam em guiarecolhimento.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "entidade", "exercicio", "divida", "descricao"})
@Entity
@Table(name = "tribguiarecolhimento")
public class Divida implements EloEntity<Long>, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBGUIARECOLHIMENTO_ID")
    private Long id;

    @NotNull(message = "Entidade é obrigatória")
    private Long entidade;

    @NotNull(message = "Exercício é obrigatório")
    private Long exercicio;

    @NotNull(message = "Código da dívida é obrigatório")
    @Column(name = "guiarecolhimento")
    @Caption("Dívida")
    private Long divida;

    @NotNull(message = "Descrição é obrigatória")
    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    @Column(name = "tipoguiarecolhimento")
    @Caption("Tipo da Dívida")
    private TipoDivida tipoDivida;

    @Caption("Tipo de Cadastro")
    private TipoCadastro tipoCadastro;

    /**
     * Debts of a constituted dívida go to the dívida ativa book once overdue.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean constituido = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean permiteLancarValorZero = Boolean.FALSE;

    /**
     * When set, a cadastro may pay only through the forms of payment linked to it.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean verificaFormaPagamentoDiferenciada = Boolean.FALSE;

    private BigDecimal valorMinimoDebito = BigDecimal.ZERO;

    private BigDecimal valorMinimoParcela = BigDecimal.ZERO;

    private Long numeroMinimoParcela = 0L;

    @Length(max = 4000)
    private String fundamentoLegal;

    /**
     * Table whose result, for the calculated total, picks the grupo de vencimento.
     */
    @ManyToOne
    @JoinColumn(name = "idtabelavalor")
    @IgnoreSizeOf
    private TabelaValor tabelaValor;

    @OneToMany(mappedBy = "divida", cascade = CascadeType.ALL, orphanRemoval = true)
    @IgnoreSizeOf
    private List<DividaTributo> tributos = new ArrayList<>();

    @OneToMany(mappedBy = "divida", cascade = CascadeType.ALL, orphanRemoval = true)
    @IgnoreSizeOf
    private List<DividaFormaPagamento> formasPagamento = new ArrayList<>();

    @OneToMany(mappedBy = "divida", cascade = CascadeType.ALL, orphanRemoval = true)
    @IgnoreSizeOf
    private List<DividaGrupoVencimento> gruposVencimento = new ArrayList<>();

    public boolean isConstituido() {
        return Boolean.TRUE.equals(constituido);
    }

    /**
     * Matches the tributo code exactly.
     */
    public boolean hasTributo(String tributo) {
        return tributos.stream()
            .anyMatch(dividaTributo -> dividaTributo.getTributo().getTributo().equals(tributo));
    }

    /**
     * Copies this dívida's key (entidade, exercicio and code) into its tributos, forms of payment
     * and grupos de vencimento, and links them back here. Call it before saving. A grupo de
     * vencimento without a number gets the next free one.
     */
    public void setRelationsKeys() {
        tributos.forEach(tributo -> {
            if (Objects.isNull(tributo.getId())) {
                tributo.setId(new DividaTributoId());
            }
            tributo.getId().setEntidade(entidade);
            tributo.getId().setExercicio(exercicio);
            tributo.getId().setDivida(divida);
            tributo.setDivida(this);
        });

        formasPagamento.forEach(formaPagamento -> {
            formaPagamento.setEntidade(entidade);
            formaPagamento.setExercicio(exercicio);
            formaPagamento.setGuiaRecolhimento(divida);
            formaPagamento.setDivida(this);
            formaPagamento.setRelationsKeys();
        });

        gruposVencimento.forEach(grupo -> {
            grupo.setDivida(this);
            if (Objects.isNull(grupo.getId())) {
                grupo.setId(new DividaGrupoVencimentoId());
            }
            if (Objects.isNull(grupo.getId().getGrupoVencimento())) {
                grupo.getId().setGrupoVencimento(grupo.getProximoNumeroVencimento());
            }
            grupo.getId().setEntidade(entidade);
            grupo.getId().setExercicio(exercicio);
            grupo.getId().setDivida(divida);
            grupo.setDividaTributoParcelaId();
        });
    }

    /**
     * Builds, for every form of payment, an entry for each tributo of the dívida the form does not
     * have yet. The new entries are returned, not added to the forms.
     */
    public List<DividaFormaPagamentoTributo> adicionaDividaFormaPagamentoTributoByDividaTributo() {
        final List<DividaFormaPagamentoTributo> novos = new ArrayList<>();
        formasPagamento.forEach(formaPagamento -> tributos.stream()
            .filter(tributo -> !formaPagamento.existeTributoDividaFormaPagamentoTributo(tributo.getTributo().getTributo()))
            .forEach(tributo -> novos.add(DividaFormaPagamentoTributo.of(formaPagamento, tributo))));
        return novos;
    }

    /**
     * Entries of the forms of payment whose tributo is no longer one of the dívida's tributos.
     */
    @JsonIgnore
    public List<DividaFormaPagamentoTributo> getAllDividaFormaPagamentoTributoRemovido() {
        return formasPagamento.stream()
            .flatMap(formaPagamento -> formaPagamento.getFormasPagamentoTributo().stream()
                .filter(tributo -> !formaPagamento.existeDividaFormaPagamentoTributoDividaTributo(tributo)))
            .collect(Collectors.toList());
    }

    /**
     * Every entry of the forms of payment, less the removed ones given. A null list removes
     * nothing.
     */
    public List<DividaFormaPagamentoTributo> getAllDividaFormaPagamentoTributo(List<DividaFormaPagamentoTributo> removidos) {
        return formasPagamento.stream()
            .flatMap(formaPagamento -> formaPagamento.getFormasPagamentoTributo().stream())
            .filter(tributo -> Objects.isNull(removidos) || !removidos.contains(tributo))
            .collect(Collectors.toList());
    }

    public void clearDividaFormaPagamentoTributos() {
        formasPagamento.forEach(formaPagamento -> formaPagamento.getFormasPagamentoTributo().clear());
    }
}
