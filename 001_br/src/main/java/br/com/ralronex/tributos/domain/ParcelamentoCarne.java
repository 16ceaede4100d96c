package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Faixa de parcelas de um carnê, identificada pela chave dos parcelamentos.
 */
@Entity
@Table(name = "tribparcelamentocarne")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ParcelamentoCarne implements EloEntity<String>, Serializable {

    /**
     * Chave com os parcelamentos separados por "-".
     */
    @Id
    private String chave;

    /**
     * relacionamento com a carne.
     */
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns(value = {
            @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
            @JoinColumn(name = "carne", referencedColumnName = "carne") })
    private Carne carne;

    /**
     * First and last parcel of the range; these are stored in their own columns, apart from the
     * key.
     */
    @Column(name = "primeiraparcela")
    private Long primeiraParcela;

    @Column(name = "ultimaparcela")
    private Long ultimaParcela;

    @Override
    public String getId() {
        return this.chave;
    }

    @Override
    public void setId(final String id) {
        // The key is the identifier, so changing it through setId also changes what
        // getParcelamentos returns.
        this.chave = id;
    }

    /**
     * Retorna uma lista com as chaves dos parcelamentos desse carnê
     * @return Lista de Long com as parcelas do carnê
     */
    @JsonIgnore
    public List<Long> getParcelamentos() {
        // Splits the key on "-" and parses each part as a Long, keeping their order, so "12-15-20"
        // gives [12, 15, 20]. A part that is not a number throws NumberFormatException.
        return Stream.of(this.chave.split("-"))
                .map(Long::valueOf)
                .collect(Collectors.toList());
    }

}
