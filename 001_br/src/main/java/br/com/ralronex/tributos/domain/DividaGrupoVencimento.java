/*
 * JPA entity for one vencimento group of a Divida, holding the number of parcelas, a base date, a
 * minimum parcela value, a total debit and the group's parcelas. Its composite id shares entidade,
 * exercicio and divida with the parent Divida through MapsId. Parcelas are cascaded and
 * orphan-removed, so editing the list edits their rows. setDividaTributoParcelaId should run
 * before the parcelas are persisted, so new ones get keys and back-references.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.util.ListUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(of = {"id"})
@EqualsAndHashCode(of = {"id"})
@NoArgsConstructor
@Entity
@Table(name = "tribguiarecolhimentogrupovenc")
public class DividaGrupoVencimento implements EloEntity<DividaGrupoVencimentoId> {
    // Added to the highest existing group number; groups 1 and 3 give 3 + 1 = 4.
    private static final Long ACRESCIMO_DE_SEQUENCIA = 1L;

    @EmbeddedId private DividaGrupoVencimentoId id;

    @Column(name = "numeroparcelas")
    private Integer numeroParcelas;

    @Column(name = "databasegrupo")
    private LocalDate dataBase;

    @Column(name = "valorminimoparcela")
    private BigDecimal valorMinimoParcela;

    @Column(name = "valortotaldebito")
    private BigDecimal valorTotalDebito;

    // The guiarecolhimento column fills the divida part of the embedded id.
    @MapsId("entidade,exercicio,divida")
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
        @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento")
    })
    @JsonIgnore @MetaModelIgnore private Divida divida;

    // OrderBy loads parcelas sorted by parcela number; orphanRemoval deletes a row once its
    // parcela leaves this list.
    @OneToMany(mappedBy = "dividaGrupoVencimento", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy(value = "id.parcela")
    @JsonIgnoreProperties(value = {"dividaGrupoVencimento"})
    private List<DividaGrupoVencimentoParcela> parcelas = new ArrayList<>();

    public void setDividaTributoParcelaId() {
        parcelas.forEach(
                parcela -> {
                    // Only parcelas with no id, or with no group number, get a new key; complete
                    // keys are left unchanged.
                    if (Objects.isNull(parcela.getId())
                            || Objects.isNull(parcela.getId().getGrupoVencimento())) {
                        parcela.setId(
                                DividaGrupoVencimentoParcelaId.builder()
                                        .entidade(getId().getEntidade())
                                        .exercicio(getId().getExercicio())
                                        .divida(getId().getDivida())
                                        .grupoVencimento(getGrupoVencimento())
                                        .parcela(parcela.getParcela())
                                        .build());
                    }
                    // Runs for every parcela, because the parcela side owns the mappedBy relation
                    // and writes the join columns.
                    parcela.setDividaGrupoVencimento(this);
                });
    }

    @JsonIgnore
    public Long getGrupoVencimento() {
        // Gives 0 when the id is not yet set.
        return Optional.ofNullable(id).map(DividaGrupoVencimentoId::getGrupoVencimento).orElse(0L);
    }

    @JsonIgnore
    public Long getProximoNumeroVencimento() {
        // Needs divida set; ids without a group count as 0, so with no numbered groups the result
        // is 0 + 1 = 1.
        return divida.getGruposVencimento().stream()
                .map(DividaGrupoVencimento::getGrupoVencimento)
                .reduce(0L, Long::max)
                + ACRESCIMO_DE_SEQUENCIA;
    }

    public void mergeParcelas(final List<DividaGrupoVencimentoParcela> novasParcelas) {
        // Parcelas are matched by getId, with the parcela merge passed as the combining function.
        final var merged =
                ListUtils.merge(
                        getParcelas(),
                        novasParcelas,
                        DividaGrupoVencimentoParcela::getId,
                        DividaGrupoVencimentoParcela::merge);

        // Clearing and refilling the same list keeps the collection Hibernate tracks; assigning a
        // new list to an orphan-removal collection makes Hibernate throw.
        getParcelas().clear();
        getParcelas().addAll(merged);
    }
}
