/*
 * JPA entity for table tribdistrito, keyed by its distrito string and indexed for Hibernate
 * Search; getId and setId forward to distrito, so generic EloEntity code reads and writes the same
 * key.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Facet;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.SortableField;

/**
 * Equality uses only distrito and toString skips setores, so neither one touches the lazy
 * collection.
 */
@Data
@ToString(exclude = "setores")
@EqualsAndHashCode(of = "distrito")
@Entity
@Table(name = "tribdistrito")
public class Distrito implements EloEntity<String> {

    /**
     * Marked not updatable, so a changed key is not written on update; the unanalyzed
     * distrito_sort field allows sorting by code.
     */
    @Id
    @Column(length = 15, updatable = false)
    @Caption(value = "Distrito")
    @Field(name = "distrito_sort", analyze = Analyze.NO)
    @SortableField(forField = "distrito_sort")
    private String distrito;

    @NotNull
    @Column(length = 50)
    @Caption(value = "Descrição")
    @Field
    private String descricao;

    /**
     * Persist, merge and refresh cascade to each Setor, but removal does not; the Setor side owns
     * the link.
     */
    @JsonIgnore
    @OneToMany(mappedBy = "distrito",
        cascade = {CascadeType.PERSIST, CascadeType.REFRESH, CascadeType.MERGE},
        fetch = FetchType.LAZY)
    @Caption(value = "Setores")
    private final List<Setor> setores = new ArrayList<Setor>();

    @Override
    @Field(analyze = Analyze.NO)
    @Facet
    public String getId() {
        return getDistrito();
    }

    @Override
    public void setId(String id) {
        setDistrito(id);
    }
}
