/*
 * JPA entity for a correction configuration, keyed by an embedded composite id. It holds flags,
 * the bases used for monetary correction, interest and fine, and several cascaded child rows. Some
 * children map back to this entity through a field inside their own id, and others copy key parts
 * of this entity into their id. The set...Id methods fill those child ids and must run after this
 * entity's id is set and before persisting. setCorrecaoMultaId numbers new fine rows through
 * getNextSequenceMulta.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.acrescimo.TipoJuros;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.sf.ehcache.pool.sizeof.annotations.IgnoreSizeOf;

import org.hibernate.validator.constraints.Length;

@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "TRIBENTIDADECORRECAO")
public class EntidadeCorrecao implements EloEntity<EntidadeCorrecaoId>, Serializable {

    private static final long serialVersionUID = -5449001472447733017L;

    @EmbeddedId
    private EntidadeCorrecaoId id;

    @NotNull(message = "Descrição obrigatória")
    @Length(max = 50, message = "Tamanho máximo da descrição é de 50")
    private String descricao;

    /**
     * The four Boolean flags start as FALSE on new instances instead of null. Rows loaded from the
     * database take whatever their columns hold.
     */
    private Boolean multaEspecial = Boolean.FALSE;

    private Boolean principal = Boolean.FALSE;

    private Boolean sobreporMulta = Boolean.FALSE;

    private Boolean arredondaPorPartesNoCalculo = Boolean.FALSE;

    /**
     * Joined on the formacorrecao column on both sides. Like the children below, it is marked
     * IgnoreSizeOf so that Ehcache skips it when measuring the size of a cached object.
     */
    @ManyToOne
    @JoinColumn(name = "formacorrecao", referencedColumnName = "formacorrecao")
    @IgnoreSizeOf
    private FormaCorrecao formaCorrecao;

    private BigDecimal unidadeFiscal;

    private BigDecimal juroMora;

    @NotNull(message = "O tipo de multa não pode ser nulo.")
    private MultaDiasCorrecao multaDias;

    private TipoJuros mesJuros;

    @NotNull(message = "Base correção monetária é obrigatório para a Entidade correção")
    private BaseCorrecaoMonetaria baseCorrecaoMonetaria;

    @NotNull(message = "Base juros correção é obrigatório para a Entidade correção")
    private BaseJurosCorrecao baseJuros;

    @NotNull(message = "Base multa correção é obrigatório para a Entidade correção")
    private BaseMultaCorrecao baseMulta;

    /**
     * Cascade ALL with orphanRemoval means that removing an item from this list deletes its row on
     * flush. mappedBy points into the child's id, which setCorrecaoMultaId fills.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "id.entidadeCorrecao")
    @IgnoreSizeOf
    private List<EntidadeCorrecaoMulta> correcaoMulta = new ArrayList<>();

    /**
     * The child owns this relation through its entidadeCorrecao field. Its own id copies key parts
     * of this entity, which setEntidadeCorrecaoDividaId does.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "entidadeCorrecao")
    @IgnoreSizeOf
    private List<EntidadeCorrecaoDivida> entidadeCorrecaoDivida = new ArrayList<>();

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "id.entidadeCorrecao")
    @IgnoreSizeOf
    private List<EntidadeCorrecaoMultaEspecial> correcaoMultaEspecial = new ArrayList<>();

    /**
     * Validation requires all three one-to-one index children. setEntidadeCorrecaoIndice gives
     * them the same key parts and tells them apart by the indice value.
     */
    @NotNull(message = "Multa nas situações é obrigatório")
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "entidadeCorrecao")
    @IgnoreSizeOf
    private EntidadeCorrecaoIndiceMulta entidadeCorrecaoIndiceMulta;

    @NotNull(message = "Correções nas situações é obrigatório")
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "entidadeCorrecao")
    @IgnoreSizeOf
    private EntidadeCorrecaoIndiceCorrecao entidadeCorrecaoIndiceCorrecao;

    @NotNull(message = "Juros nas situações é obrigatório")
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "entidadeCorrecao")
    @IgnoreSizeOf
    private EntidadeCorrecaoIndiceJuros entidadeCorrecaoIndiceJuros;

    /**
     * Obtém o próximo valor da sequência que irá identificar a multa, dentro de uma EntidadeCorrecao
     */
    @JsonIgnore
    public Long getNextSequenceMulta(){
        // Only items whose id and multa are both set are counted. The method returns the highest
        // number plus one, or 1 when the list is empty or nothing is numbered yet; for example,
        // numbers 1 and 3 give 4.
        return correcaoMulta.stream()
            .filter(item ->  Objects.nonNull( item.getId() ) && Objects.nonNull(item.getId().getMulta()))
            .map(EntidadeCorrecaoMulta::getId)
            .map(EntidadeCorrecaoMultaId::getMulta)
            .max(Long::compare)
            .map(max -> max + 1).orElse(1L);
    }

    /**
     * Creates an empty id for any child that lacks one, then points it back at this entity,
     * because the mapping goes through that id field.
     */
    public void setEntidadeCorrecaoMultaEspecialId() {
        getCorrecaoMultaEspecial().stream().forEach(correcaoMultaEspecialEntity -> {
            if (Objects.isNull(correcaoMultaEspecialEntity.getId())) {
                EntidadeCorrecaoMultaEspecialId entidadeCorrecaoMultaEspecialId = new EntidadeCorrecaoMultaEspecialId();
                correcaoMultaEspecialEntity.setId(entidadeCorrecaoMultaEspecialId);
            }
            correcaoMultaEspecialEntity.getId().setEntidadeCorrecao(this);
        });
    }

    public void setEntidadeCorrecaoDividaId() {
        getEntidadeCorrecaoDivida().stream().forEach(divida -> {
            if (Objects.isNull(divida.getId())) {
                EntidadeCorrecaoDividaId entidadeCorrecaoDividaId = new EntidadeCorrecaoDividaId();
                divida.setId(entidadeCorrecaoDividaId);
            }
            // This id must already be set, otherwise getId() throws NullPointerException. Every
            // child takes entidade, exercicio and sequencia from it, overwriting any values it
            // had.
            divida.getId().setEntidade(getId().getEntidade());
            divida.getId().setExercicio(getId().getExercicio());
            divida.getId().setSequencia(getId().getSequencia());
            // The divida key part is copied from the linked Divida only while it is still empty,
            // so a value already present is kept.
            if (Objects.isNull(divida.getId().getDivida()) && Objects.nonNull(divida.getDivida())) {
                divida.getId().setDivida(divida.getDivida().getDivida());
            }
        });
    }

    /**
     * Both indice and this entity's id must be non-null. The enum value stored as indice is what
     * separates the correction, interest and fine rows that share the same entidade, exercicio and
     * sequencia.
     */
    private void setEntidadeCorrecaoIndice(EntidadeCorrecaoIndice indice, EntidadeCorrecaoIndiceEnum indiceEnum) {
        if (Objects.isNull(indice.getId())) {
            EntidadeCorrecaoIndiceId entidadeCorrecaoIndiceCorrecaoId = new EntidadeCorrecaoIndiceId();
            indice.setId(entidadeCorrecaoIndiceCorrecaoId);
        }
        indice.getId().setIndice(indiceEnum.getValue());
        indice.getId().setEntidade(getId().getEntidade());
        indice.getId().setExercicio(getId().getExercicio());
        indice.getId().setSequencia(getId().getSequencia());
    }

    public void setEntidadeCorrecaoIndiceCorrecaoId() {
        setEntidadeCorrecaoIndice(entidadeCorrecaoIndiceCorrecao, EntidadeCorrecaoIndiceEnum.CORRECAO);
    }

    public void setEntidadeCorrecaoIndiceJurosId() {
        setEntidadeCorrecaoIndice(entidadeCorrecaoIndiceJuros, EntidadeCorrecaoIndiceEnum.JUROS);
    }

    public void setEntidadeCorrecaoIndiceMultaId() {
        setEntidadeCorrecaoIndice(entidadeCorrecaoIndiceMulta, EntidadeCorrecaoIndiceEnum.MULTA);
    }

    public void setCorrecaoMultaId() {
        getCorrecaoMulta().stream().forEach(correcaoMultaEntity -> {

            if (Objects.isNull(correcaoMultaEntity.getId())) {
                EntidadeCorrecaoMultaId entidadeCorrecaoMultaId = new EntidadeCorrecaoMultaId();
                correcaoMultaEntity.setId(entidadeCorrecaoMultaId);
            }

            // Numbers are assigned in list order, and each assignment is seen by the next call.
            // New items therefore get consecutive numbers: with existing 1 and 3, two new items
            // get 4 and then 5. Items that already have a number keep it.
            if (Objects.isNull(correcaoMultaEntity.getId().getMulta())) {
                correcaoMultaEntity.getId().setMulta(getNextSequenceMulta());
            }

            correcaoMultaEntity.getId().setEntidadeCorrecao(this);
        });
    }
}
