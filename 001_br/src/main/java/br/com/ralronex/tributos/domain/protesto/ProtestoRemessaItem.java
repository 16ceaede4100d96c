/*
 * JPA entity for one row of TRIBPROTESTOREMESSAITEM. It holds document and protest keys, protocol
 * data, three cost amounts, registration and link codes, and up to five irregularity references.
 * It is linked lazily to a protest, to a remittance through a three-column key, and to an
 * occurrence that JSON output skips. Equality depends only on the id, and the hash code is
 * constant, so an instance stays findable in hash sets after its id is assigned.
 */
package br.com.ralronex.tributos.domain.protesto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.domain.TipoVinculo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * toString skips every lazy association, so logging an item does not load or touch uninitialized
 * proxies.
 */
@Getter
@Setter
@ToString(exclude = {"irregularidade0", "irregularidade1", "irregularidade2", "irregularidade3", "irregularidade4",
        "protesto", "protestoRemessa", "ocorrencia"})
@NoArgsConstructor
@Entity
@Table(name = "TRIBPROTESTOREMESSAITEM")
public class ProtestoRemessaItem implements EloEntity<Long> {

    @Id
    @Column(nullable = false, updatable = false, name = "idProtestoRemessaitem")
    @EloSequence(sequenceName = "s05idprotestoremessaitem")
    private Long id;
    @Column(nullable = false)
    private Long sequencia;
    @Column(nullable = false)
    private Long exercicioDocumento;
    @Column(nullable = false)
    private Long tipoDocumento;
    @Column(nullable = false)
    private Long documento;
    @Column(nullable = false)
    private Long exercicioProtesto;
    // This field maps to column "protesto" and is separate from the idprotesto join column used by
    // the protesto association below.
    @Column(nullable = false, name = "protesto")
    private Long codigoProtesto;
    @Column
    private Long cartorio;
    @Column
    private Long protocolo;
    @Column
    private LocalDate dataProtocolo;
    @Column
    private LocalDate dataOcorrencia;
    // Precision 17 with scale 2 allows up to 15 integer digits and two decimal places for each
    // cost amount.
    @Column(precision = 17, scale = 2)
    private BigDecimal valorCustasCartorio;
    @Column(precision = 17, scale = 2)
    private BigDecimal valorCustasDistribuidor;
    @Column(precision = 17, scale = 2)
    private BigDecimal valorDemaisDespesas;
    @Column
    private Long tipoCadastro;
    @Column
    private Long cadastroGeral;
    @Column
    private Long pessoa;
    @Column
    private Long vinculo;

    // Five fixed columns, each an optional reference, are used rather than a collection, so each
    // slot is set and read on its own.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "irregularidade0")
    private ProtestoRemessaIrregular irregularidade0;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "irregularidade1")
    private ProtestoRemessaIrregular irregularidade1;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "irregularidade2")
    private ProtestoRemessaIrregular irregularidade2;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "irregularidade3")
    private ProtestoRemessaIrregular irregularidade3;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "irregularidade4")
    private ProtestoRemessaIrregular irregularidade4;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idprotesto")
    private Protesto protesto;

    // The remittance is found by the entidade, exercicio and remessa columns together, and all
    // three are required.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "entidade", referencedColumnName = "entidade", nullable = false),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", nullable = false),
            @JoinColumn(name = "remessa", referencedColumnName = "remessa", nullable = false)
    })
    private ProtestoRemessa protestoRemessa;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ocorrencia")
    @MetaModelIgnore
    @JsonIgnore
    private ProtestoRemessaOcorrencia ocorrencia;

    // For example, vinculo 0L returns true, and so does a value equal to SEM_VINCULO or PRINCIPAL;
    // any other value returns false.
    public boolean isSemVinculoOrPrincipal() {
        return Objects.equals(this.vinculo, 0L) || Objects.equals(this.vinculo, TipoVinculo.SEM_VINCULO.getValue()) || Objects.equals(this.vinculo, TipoVinculo.PRINCIPAL.getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProtestoRemessaItem)) {
            return false;
        }
        Long otherId = ((ProtestoRemessaItem) o).getId();
        // Two distinct instances whose ids are both null are never equal.
        return getId() != null && getId().equals(otherId);
    }

    @Override
    public int hashCode() {
        // The hash is the same for every item, so it cannot change when the id is set on persist.
        return ProtestoRemessaItem.class.hashCode();
    }
}
