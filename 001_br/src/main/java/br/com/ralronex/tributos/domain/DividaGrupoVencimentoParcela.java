package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Parcela de um grupo de vencimento da dívida, com a data de pagamento que os débitos do grupo
 * recebem.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribguiagrupovencparcela")
public class DividaGrupoVencimentoParcela implements EloEntity<DividaGrupoVencimentoParcelaId>, Serializable {

    @EmbeddedId
    private DividaGrupoVencimentoParcelaId id;

    /**
     * The parcel number of a parcela not yet keyed. Once the id exists, the number is the id's.
     */
    @Transient
    private Long parcela;

    @NotNull(message = "Data de pagamento é obrigatória")
    private LocalDate dataPagamento;

    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", insertable = false, updatable = false),
        @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento", insertable = false, updatable = false),
        @JoinColumn(name = "grupovencimento", referencedColumnName = "grupovencimento", insertable = false, updatable = false)
    })
    private DividaGrupoVencimento dividaGrupoVencimento;

    public Long getParcela() {
        return Objects.nonNull(id) && Objects.nonNull(id.getParcela()) ? id.getParcela() : parcela;
    }

    /**
     * Takes over the payment date of the given parcela; the key is kept.
     */
    public void merge(DividaGrupoVencimentoParcela outra) {
        this.dataPagamento = outra.getDataPagamento();
    }
}
