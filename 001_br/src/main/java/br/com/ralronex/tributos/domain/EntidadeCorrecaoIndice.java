package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.dto.SituacaoLegal;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import net.sf.ehcache.pool.sizeof.annotations.IgnoreSizeOf;

import org.hibernate.annotations.DiscriminatorOptions;

/**
 * Em que situações legais da parcela um acréscimo (correção, juros ou multa) incide. Os três
 * acréscimos ficam na mesma tabela, distinguidos pelo índice da chave.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribentidadecorrecaoindice")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "indice")
@DiscriminatorOptions(insert = false)
public abstract class EntidadeCorrecaoIndice implements EloEntity<EntidadeCorrecaoIndiceId>, Serializable {

    @EmbeddedId
    private EntidadeCorrecaoIndiceId id;

    private Boolean noExercicio = Boolean.TRUE;

    private Boolean dividaAtiva = Boolean.TRUE;

    private Boolean juizo = Boolean.TRUE;

    /**
     * The key columns belong to the id, so this link is read-only. It is a many-to-one because the
     * three acréscimos of one entidade de correção share these columns; the entidade de correção
     * sees each subclass as one-to-one.
     */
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

    /**
     * True when the flag of the given legal situation is set. A null situation never incurs.
     */
    public boolean incideNaSituacao(SituacaoLegal situacaoLegal) {
        if (situacaoLegal == null) {
            return false;
        }
        switch (situacaoLegal) {
            case NO_EXERCICIO:
                return Boolean.TRUE.equals(noExercicio);
            case DIVIDA_ATIVA:
                return Boolean.TRUE.equals(dividaAtiva);
            case JUIZO:
                return Boolean.TRUE.equals(juizo);
            default:
                return false;
        }
    }
}
