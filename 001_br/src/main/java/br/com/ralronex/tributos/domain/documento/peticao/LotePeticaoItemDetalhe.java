/*
 * Links one CDA document to a petition item of a lot. The detail row holds both foreign keys, and
 * equality, hash and toString use id alone.
 */
package br.com.ralronex.tributos.domain.documento.peticao;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.domain.Documento;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A CDA covered by a petition of a lot.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "triblotepeticaoitemdetalhe")
public class LotePeticaoItemDetalhe implements EloEntity<Long> {

    @Id
    @EloSequence(sequenceName = "SLOTEPETICAOITEMDETALHE", applyOnMerge = true)
    private Long id;

    /**
     * Not null, and set by LotePeticaoItem.setChildrenId. Hidden from JSON because the item
     * already serializes its detalhes, so writing the item here would loop back.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idlotepeticaoitem", referencedColumnName = "id", nullable = false)
    @JsonIgnore
    @MetaModelIgnore
    private LotePeticaoItem loteItem;

    /**
     * The certificate (CDA).
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "IDDOCUMENTOCDA", nullable = false)
    private Documento documento;
}
