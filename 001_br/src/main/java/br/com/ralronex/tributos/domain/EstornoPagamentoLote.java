/*
 * Maps a batch of payment reversals in TRIBESTORNOPAGAMENTOLOTE, with a sequence-backed id,
 * entidade and dataInclusao as required fields, an optional MotivoDeducao and a cascaded list of
 * EstornoPagamentoLoteItem entries.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Entidade que controla o lote de estorno do pagamento.
 */

@Getter
@Setter
@ToString(of = {"id"})
@EqualsAndHashCode(of = {"id"})
@Entity
@Table(name = "TRIBESTORNOPAGAMENTOLOTE")
public class EstornoPagamentoLote implements EloEntity<Long> {

    // Values come from the S05ESTORNOPAGAMENTOLOTE sequence through EloSequence. equals, hashCode
    // and toString use only this field, so while it is still null any two batches compare equal.
    @Id
    @EloSequence(sequenceName = "S05ESTORNOPAGAMENTOLOTE")
    @Column(name = "idestornopagamentolote")
    private Long id;

    @NotNull
    private Long entidade;

    @NotNull
    private LocalDate dataInclusao;

    private String motivoEstorno;

    private String motivoReabilitacao;

    private Boolean reabilitado = Boolean.FALSE;

    private LocalDate dataReabilitacao;

    private String usuario;

    // Defaults to FALSE like reabilitado, so a new batch does not generate taxpayer credit unless
    // this is set.
    private Boolean geraCreditoContribuinte = Boolean.FALSE;

    private Long idProcesso;

    private Long exercicioProcesso;

    @ManyToOne
    @JoinColumn(name = "motivodesconto", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoDesconto;

    // Cascade ALL with orphanRemoval makes the batch own its items. JsonIgnoreProperties drops
    // each item's lote back-reference during JSON serialization, which keeps batch, item and batch
    // from looping.
    @OneToMany(mappedBy = "lote", cascade = CascadeType.ALL, orphanRemoval = true)
    @JsonIgnoreProperties("lote")
    private List<EstornoPagamentoLoteItem> itens = new ArrayList<>();
}
