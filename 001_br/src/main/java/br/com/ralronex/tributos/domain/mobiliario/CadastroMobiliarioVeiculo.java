package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Veiculo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Optional;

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
 * A vehicle of a business. The row takes the vehicle's id as its own; the parent writes the link
 * column.
 */
@Entity
@Table(name = "TRIBMOBILIARIOVEICULO")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroMobiliarioVeiculo implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "veiculo", nullable = false)
    private Veiculo veiculo;

    /**
     * The key entries are matched by: the vehicle's id, or the row's own id while no vehicle is set.
     */
    @JsonIgnore
    public Long getId_2() {
        return Optional.ofNullable(veiculo).map(Veiculo::getId).orElse(id);
    }

    /**
     * Takes the vehicle of the other entry; the id stays.
     */
    public void merge(CadastroMobiliarioVeiculo cadastroMobiliarioVeiculo) {
        setVeiculo(cadastroMobiliarioVeiculo.getVeiculo());
    }
}
