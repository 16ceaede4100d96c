package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A CNAE (national classification of economic activities) subclass: its code, description and
 * section, with the risk degree and calculation base the municipality gives it.
 */
@Entity
@Table(name = "cnae")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
@NoArgsConstructor
public class Cnae implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "cnae")
    private Long id;

    @Column(length = 20)
    private String codigo;

    @Column(length = 500)
    private String descricao;

    @ManyToOne
    @JoinColumn(name = "secao", referencedColumnName = "secao")
    private CnaeSecao secao;

    @Column(length = 10)
    private String grauRisco;

    private BigDecimal valorBaseCalculo;

    /**
     * The key the mobiliário records match entries by; it is the id.
     */
    @JsonIgnore
    public Long getId_2() {
        return id;
    }
}
