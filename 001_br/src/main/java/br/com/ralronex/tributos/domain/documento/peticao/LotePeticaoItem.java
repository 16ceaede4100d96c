/*
 * Holds one petition of a lot together with the CDAs it covers. The item owns the link column to
 * its lot, and each detail owns the link back to the item, so both links are set on the child
 * objects. LotePeticao.setChildrenId sets the item's lot and then calls setChildrenId here.
 * Equality and hash use id alone.
 */
package br.com.ralronex.tributos.domain.documento.peticao;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.domain.Documento;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A petition of a lot, numbered by sequencia: the CDAs it covers (detalhes) and, once generated,
 * the petition document.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "sequencia"})
@Entity
@Table(name = "triblotepeticaoitem")
public class LotePeticaoItem implements EloEntity<Long> {

    @Id
    @EloSequence(sequenceName = "SLOTEPETICAOITEM", applyOnMerge = true)
    private Long id;

    @NotNull
    private Long sequencia;

    // The column is not null, so an item must have its lot before it is saved. Hidden from JSON
    // because the lot reaches its items, not the other way.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idlotepeticao", referencedColumnName = "id", nullable = false)
    @JsonIgnore
    @MetaModelIgnore
    private LotePeticao lote;

    /**
     * The petition generated for the item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "IDDOCUMENTO")
    private Documento documento;

    // Cascade ALL saves and removes details with the item, and orphanRemoval deletes a detail's
    // row once it is taken out of this list.
    @OneToMany(mappedBy = "loteItem", orphanRemoval = true, cascade = CascadeType.ALL)
    private List<LotePeticaoItemDetalhe> detalhes = new ArrayList<>();

    /**
     * Links each detail back to this item.
     */
    @JsonIgnore
    public void setChildrenId() {
        // The list is mapped by loteItem, so adding a detail here does not write its
        // idlotepeticaoitem column. That value comes only from the detail's own field.
        detalhes.forEach(detalhe -> detalhe.setLoteItem(this));
    }
}
