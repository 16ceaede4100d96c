package br.com.ralronex.tributos.domain.sanepar;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.CadastroGeral;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A Sanepar (water company) registration number linked to a cadastro, so that the charges
 * Sanepar collects on its bills for that matrícula are posted to the cadastro.
 */
@Entity
@Table(name = "tribsaneparmatricula")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(exclude = "cadastroGeral")
@NoArgsConstructor
public class SaneparMatricula implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDSANEPARMATRICULA", applyOnMerge = true)
    private Long id;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBCADASTROGERAL_IDKEY", referencedColumnName = "idkey", nullable = false)
    private CadastroGeral cadastroGeral;

    @NotNull(message = "Matrícula Sanepar é obrigatória")
    @Column(nullable = false)
    private Long matricula;

    /**
     * Takes the matrícula of the other record; id and cadastro stay.
     */
    public void merge(SaneparMatricula saneparMatricula) {
        this.matricula = saneparMatricula.getMatricula();
    }

    /**
     * New record with the same matrícula, without id or cadastro.
     */
    public SaneparMatricula copy() {
        SaneparMatricula copia = new SaneparMatricula();
        copia.setMatricula(this.matricula);
        return copia;
    }
}
