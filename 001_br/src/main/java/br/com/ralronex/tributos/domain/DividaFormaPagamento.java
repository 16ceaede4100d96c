/*
 * JPA entity for table tribguiarecolhimentoformapag that ties one Divida to one FormaPagamento,
 * with optional due dates, a ModeloBoleto and a MotivoDeducao. The children in parcelas and
 * formasPagamentoTributo are joined on the shared columns entidade, exercicio, guiarecolhimento
 * and formapagamento rather than on idkey, so setRelationsKeys copies those values into each child
 * before they are saved. validaFormaPagamentoWeb rejects a past-due single-payment option that is
 * offered on the web. The two existe methods test tributo codes against this option's tax list and
 * the debt's tax list.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.service.exception.DividaFormaPagamentoException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import net.sf.ehcache.pool.sizeof.annotations.IgnoreSizeOf;

/**
 * Entidade que representa as possíveis formas de pagemento para uma dívida
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribguiarecolhimentoformapag")
public class DividaFormaPagamento implements EloEntity<Long>, Serializable {

    /**
     * Filled from sequence S_TRIBGUIARECOLHIMENTOFORMAPAG, also on merge; equals and hashCode
     * compare only this id.
     */
    @Id
    @Column(name = "idkey")
    @EloSequence(applyOnMerge = true, sequenceName = "S_TRIBGUIARECOLHIMENTOFORMAPAG")
    private Long id;

    @NotNull(message = "Entidade é obrigatória")
    private Long entidade;

    @NotNull(message = "Exercicio é obrigatório")
    private Long exercicio;

    @NotNull(message = "Dívida é obrigatória")
    private Long guiaRecolhimento;

    /**
     * Data de vencimento da Forma de Pagamento
     */
    private LocalDate vencimento;

    /**
     * Dia do mês de vencimento / Validade
     */
    private Long validade;

    @ManyToOne
    @JoinColumn(name = "modelobloqueto")
    @IgnoreSizeOf
    private ModeloBoleto modeloBoleto;

    /**
     * Data limite para a emissão do boleto
     */
    private LocalDate limiteEmissao;

    @ManyToOne
    @JoinColumn(name = "motivodesconto", referencedColumnName = "motivodesconto")
    @IgnoreSizeOf
    private MotivoDeducao motivoDeducao;

    /**
     * Flag que informa se a forma de pagamento para esta dívida está disponível via web
     */
    private Boolean disponivelWeb;

    /**
     * Left out of JSON and the metamodel; setRelationsKeys reads this Divida's own number for the
     * tributo keys, while guiaRecolhimento holds the number for parcelas.
     */
    @JsonIgnore
    @NotNull
    @MetaModelIgnore
    @ManyToOne
    @JoinColumn(name = "TRIBGUIARECOLHIMENTO_IDKEY")
    @IgnoreSizeOf
    private Divida divida;

    @ManyToOne
    @NotNull(message = "Forma de pagamento é obrigatória")
    @JoinColumn(name = "formaPagamento")
    @IgnoreSizeOf
    private FormaPagamento formaPagamento;

    /**
     * No cascade is set, so these rows are not saved or deleted with this entity; updatable =
     * false keeps the join columns out of updates.
     */
    @OneToMany
    @IgnoreSizeOf
    @JoinColumns(value = {
        @JoinColumn(name = "entidade", referencedColumnName = "entidade", updatable = false),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", updatable = false),
        @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento",
            updatable = false),
        @JoinColumn(name = "formapagamento", referencedColumnName = "formapagamento",
            updatable = false)
    })
    private List<DividaFormaPagamentoTributo> formasPagamentoTributo = new ArrayList<>();

    /**
     * Every operation cascades, and orphanRemoval deletes a parcela dropped from this list;
     * serializing each parcela skips its dividaFormaPagamento property.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumns(value = {
        @JoinColumn(name = "entidade", referencedColumnName = "entidade", updatable = false),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", updatable = false),
        @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento",
            updatable = false),
        @JoinColumn(name = "formapagamento", referencedColumnName = "formapagamento",
            updatable = false)
    })
    @IgnoreSizeOf
    @JsonIgnoreProperties(value = {"dividaFormaPagamento"})
    private List<DividaFormaPagamentoParcela> parcelas = new ArrayList<>();

    /**
     * Throws only when all three conditions hold: disponivelWeb is TRUE (null counts as false),
     * the type is COTA_UNICA, and vencimento is before today. For example, a vencimento of
     * yesterday fails and one of today passes.
     */
    public void validaFormaPagamentoWeb() {
        if (Boolean.TRUE.equals(getDisponivelWeb())
            && TipoFormaPagamento.COTA_UNICA.equals(getFormaPagamento().getTipoFormaPagamento())
            && getVencimento().compareTo(LocalDate.now()) < 0) {
            throw DividaFormaPagamentoException.vencimentoAnteriorAtual(
                getFormaPagamento().getId());
        }
    }

    /**
     * Requires formaPagamento to be set, and divida as well when tributos exist; parcelas get
     * guiaRecolhimento, but tributo keys get the Divida's own number.
     */
    public void setRelationsKeys() {
        this.getParcelas().stream()
            .forEach(parcela -> {
                parcela.setEntidade(this.entidade);
                parcela.setExercicio(this.exercicio);
                parcela.setFormaPagamento(this.formaPagamento.getId());
                parcela.setGuiaRecolhimento(this.guiaRecolhimento);
            });

        if (Objects.nonNull(this.getFormasPagamentoTributo())) {
            this.getFormasPagamentoTributo().forEach(tributo -> {
                tributo.getId().setEntidade(this.getEntidade());
                tributo.getId().setExercicio(this.getExercicio());
                tributo.getId().setDivida(this.getDivida().getDivida());
                tributo.getId().setFormaPagamento(this.getFormaPagamento().getId());
            });
        }

    }

    /**
     * Compares the given code with each child's tributo code; an empty list yields false.
     */
    public Boolean existeTributoDividaFormaPagamentoTributo(String tributo) {
        return this.getFormasPagamentoTributo().stream()
            .anyMatch(formaPagamentoTributo -> formaPagamentoTributo.getTributo()
                .getTributo().equals(tributo));
    }

    /**
     * True when the argument's tributo code matches the code of any tributo on the linked Divida;
     * formasPagamentoTributo is not consulted.
     */
    public Boolean existeDividaFormaPagamentoTributoDividaTributo(
        DividaFormaPagamentoTributo dividaFormaPagamentoTributo) {

        return this.getDivida().getTributos().stream()
            .anyMatch(tributo -> tributo.getTributo().getTributo()
                .equals(dividaFormaPagamentoTributo.getTributo().getTributo()));
    }
}
