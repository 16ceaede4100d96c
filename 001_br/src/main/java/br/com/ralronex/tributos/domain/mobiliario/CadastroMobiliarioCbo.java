package br.com.ralronex.tributos.domain.mobiliario;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Cbo;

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
 * An occupation (CBO) exercised at a business. The parent writes the link column.
 */
@Entity
@Table(name = "TRIBMOBILIARIOCBO")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
public class CadastroMobiliarioCbo implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence(sequenceName = "S_TRIBMOBILIARIOCBO_ID", applyOnMerge = true)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "sequenciacbo", referencedColumnName = "SEQUENCIACBO", nullable = false)
    private Cbo cbo;

    /**
     * The key entries are matched by: the CBO's id, or the row's own id while no CBO is set.
     */
    @JsonIgnore
    public Long getId_2() {
        return Optional.ofNullable(cbo).map(Cbo::getId).orElse(id);
    }

    /**
     * Takes the CBO of the other entry; the id stays.
     */
    public void merge(CadastroMobiliarioCbo cadastroMobiliarioCbo) {
        setCbo(cadastroMobiliarioCbo.getCbo());
    }
}
