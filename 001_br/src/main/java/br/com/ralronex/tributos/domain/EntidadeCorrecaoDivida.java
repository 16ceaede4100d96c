package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import net.sf.ehcache.pool.sizeof.annotations.IgnoreSizeOf;

/**
 * Dívida cujos débitos usam esta entidade de correção em vez da principal do exercício.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribentidadecorrecaoguia")
public class EntidadeCorrecaoDivida implements EloEntity<EntidadeCorrecaoDividaId>, Serializable {

    @EmbeddedId
    private EntidadeCorrecaoDividaId id;

    /**
     * The key columns belong to the id, so both links are read-only. The dívida fills the key's
     * code when the key has none (see EntidadeCorrecao.setEntidadeCorrecaoDividaId).
     */
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", insertable = false, updatable = false),
        @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento", insertable = false, updatable = false)
    })
    @IgnoreSizeOf
    private Divida divida;

    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", insertable = false, updatable = false),
        @JoinColumn(name = "sequencia", referencedColumnName = "sequencia", insertable = false, updatable = false)
    })
    @IgnoreSizeOf
    private EntidadeCorrecao entidadeCorrecao;

}
