/*
 * JPA entity for a batch of items sent to accounting integration, holding the batch's situation,
 * request and reversal audit data, and links to a payment batch and a bank account. The payment
 * batch is reached through the composite key entidade, exercicio and lote, while the items are
 * owned and cascaded through the idlote foreign key. toDTO flattens the entity into a view object
 * with totals summed from the items, and toPayload carries only id and situation.
 */
package br.com.ralronex.tributos.domain.integracaocontabil;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.domain.ContaBancaria;
import br.com.ralronex.tributos.domain.pagamento.PagamentoLote;
import br.com.ralronex.tributos.dto.integracaocontabil.IntegracaoContabilPayload;
import br.com.ralronex.tributos.dto.integracaocontabil.LoteIntegracaoContabilDTO;
import br.com.ralronex.tributos.dto.integracaocontabil.SituacaoIntegracaoContabil;
import br.com.ralronex.tributos.dto.integracaocontabil.TipoMovimento;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code use only id, so two instances loaded for the same row compare equal
 * whatever their items or associations hold.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "loteintegracaocontabil")
public class LoteIntegracaoContabil implements EloEntity<Long> {

    @Id
    @EloSequence(sequenceName = "seq_loteintegracaocontabil")
    private Long id;

    @Enumerated(EnumType.STRING)
    private SituacaoIntegracaoContabil situacaoIntegracaoContabil;

    private LocalDate dataLote;

    @Enumerated(EnumType.STRING)
    private TipoMovimento tipoLote;

    @NotNull
    private Long entidade;

    @NotNull
    private Long exercicio;

    /**
     * Together with entidade and exercicio, this value forms the composite key used to join
     * PagamentoLote.
     */
    private Long lote;

    @MetaModelIgnore
    @JsonIgnore
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumns({
        // These join columns are neither inserted nor updated through the association; the scalar
        // fields entidade, exercicio and lote write them, so assigning pagamentoLote alone does
        // not change the stored key.
        @JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", insertable = false, updatable = false),
        @JoinColumn(name = "lote", referencedColumnName = "lote", insertable = false, updatable = false)
    })
    private PagamentoLote pagamentoLote;

    @MetaModelIgnore
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "idcontabancaria", referencedColumnName = "id")
    private ContaBancaria contaBancaria;

    /**
     * orphanRemoval means an item removed from this list is deleted, and cascade ALL persists new
     * items with the batch.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "idlote", updatable = false, nullable = false)
    private List<LoteItemIntegracaoContabil> loteItens = new ArrayList<>();

    private LocalDateTime dataSolicitacaoIntegracao;
    private String usuarioCpfCnpjIntegracao;
    private LocalDateTime dataEstornoIntegracao;

    @Column(name = "usrcpfcnpjestornointegracao")
    private String usuarioCpfCnpjEstornoIntegracao;

    /**
     * Reads the lazy loteItens and pagamentoLote associations, so the provider loads them when
     * this runs.
     */
    public LoteIntegracaoContabilDTO toDTO() {
        LoteIntegracaoContabilDTO loteIntegracaoContabilDTO = new LoteIntegracaoContabilDTO();
        loteIntegracaoContabilDTO.setId(getId());
        loteIntegracaoContabilDTO.setData(getDataLote());
        loteIntegracaoContabilDTO.setEntidade(getEntidade());
        loteIntegracaoContabilDTO.setExercicio(getExercicio());
        loteIntegracaoContabilDTO.setSituacaoIntegracaoContabil(situacaoIntegracaoContabil);
        loteIntegracaoContabilDTO.setTipoLote(tipoLote);
        // Both totals are computed from the items on each call, not stored on the batch.
        loteIntegracaoContabilDTO.setValor(getTotalValor());
        loteIntegracaoContabilDTO.setValorDeducao(getTotalValorDeducao());
        loteIntegracaoContabilDTO.setDataSolicitacaoIntegracao(getDataSolicitacaoIntegracao());
        loteIntegracaoContabilDTO.setUsuarioCpfCnpjIntegracao(getUsuarioCpfCnpjIntegracao());
        loteIntegracaoContabilDTO.setDataEstornoIntegracao(getDataEstornoIntegracao());
        loteIntegracaoContabilDTO.setUsuarioCpfCnpjEstornoIntegracao(getUsuarioCpfCnpjEstornoIntegracao());

        // Without a bank account the DTO's account fields stay unset.
        if (Objects.nonNull(getContaBancaria())) {
            loteIntegracaoContabilDTO.setContaBancaria(getContaBancaria().getLocalContabil());
            loteIntegracaoContabilDTO.setConta(getContaBancaria().getConta());
            loteIntegracaoContabilDTO.setContaDescricao(getContaBancaria().getDescricao());
        }

        if (Objects.nonNull(getPagamentoLote())) {
            // The displayed number is the lote part of the payment batch's composite id.
            loteIntegracaoContabilDTO.setNumero(getPagamentoLote().getId().getLote());
            loteIntegracaoContabilDTO.setDescricao(getPagamentoLote().getNomeArquivo());
            // tipoPagamento is filled only when the payment batch has a type.
            Optional.ofNullable(getPagamentoLote().getTipo())
                .ifPresent(tipo -> loteIntegracaoContabilDTO.setTipoPagamento(tipo.getDescricao()));
        }

        return loteIntegracaoContabilDTO;
    }

    /**
     * True only with a linked payment batch and a situation other than AGUARDANDO_CONTABILIZACAO
     * or ESTORNADO_CONTABILIDADE; a null situation also yields true, because the constant's equals
     * returns false against null.
     */
    public boolean getPagamentoIntegradoContabilidade() {
        return Objects.nonNull(getPagamentoLote())
            && !SituacaoIntegracaoContabil.AGUARDANDO_CONTABILIZACAO.equals(getSituacaoIntegracaoContabil())
            && !SituacaoIntegracaoContabil.ESTORNADO_CONTABILIDADE.equals(getSituacaoIntegracaoContabil());
    }

    @JsonIgnore
    private BigDecimal getTotalValor() {
        // Null item values are skipped and an empty list yields ZERO; items of 10.00, null and
        // 5.50 sum to 15.50.
        return loteItens
            .stream()
            .map(LoteItemIntegracaoContabil::getValorTributo)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @JsonIgnore
    private BigDecimal getTotalValorDeducao() {
        // Same summing as getTotalValor, over each item's deduction value.
        return loteItens
            .stream()
            .map(LoteItemIntegracaoContabil::getValorDeducao)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Only the id and the current situation go into the payload; no item or amount data is
     * included.
     */
    public IntegracaoContabilPayload toPayload() {
        IntegracaoContabilPayload payload = new IntegracaoContabilPayload();
        payload.setId(this.getId());
        payload.setSituacao(this.getSituacaoIntegracaoContabil());
        return payload;
    }

}
