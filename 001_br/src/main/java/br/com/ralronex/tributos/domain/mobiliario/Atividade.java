package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.domain.support.EloEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An economic activity of the municipal activity table, with its risk degree.
 */
@Entity
@Table(name = "tribatividade")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
@NoArgsConstructor
public class Atividade implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "atividade")
    private Long id;

    @Column(length = 250)
    private String descricao;

    private Long grauRisco;

    /**
     * The key the mobiliário records match entries by; it is the id.
     */
    @JsonIgnore
    public Long getId_2() {
        return id;
    }
}
