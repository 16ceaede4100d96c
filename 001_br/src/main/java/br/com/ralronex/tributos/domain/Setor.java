/*
 * Maps a sector row of table tribsetor for JPA and Hibernate Search. It holds a sequence-drawn id,
 * a short code indexed for exact match, faceting and sorting, a nickname, a lazily loaded parent
 * Distrito and the lazily loaded SetorQuadra children. Lombok writes the accessors, and equality,
 * hash and toString read only id, so printing a Setor never touches the lazy associations.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Facet;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.SortableField;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "tribsetor")
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
public class Setor implements EloEntity<Long> {

    @Id
    @EloSequence(sequenceName = "S_TRIBSETOR_ID", applyOnMerge = true)
    @Column(name = "idkey")
    private Long id;

    @Field(analyze = Analyze.NO)
    @Facet
    @Length(max = 15)
    @SortableField
    @Column(name = "setor", updatable = false)
    private String setor;

    @Field
    @Length(max = 30)
    private String apelido;

    @MetaModelIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "distrito")
    @JsonIgnoreProperties("setores")
    private Distrito distrito;

    @MetaModelIgnore
    @Caption("Quadras")
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REFRESH, CascadeType.MERGE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBSETOR_IDKEY", updatable = false, nullable = false)
    @JsonIgnore
    private final List<SetorQuadra> quadras = new ArrayList<>();
}
