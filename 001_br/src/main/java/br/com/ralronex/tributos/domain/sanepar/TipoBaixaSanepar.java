package br.com.ralronex.tributos.domain.sanepar;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Kind of charge a Sanepar write-off lot brings (for example a fee collected on the water bills).
 * Each kind has its own debt and tax in the year's SaneparConfiguracao.
 */
@Entity
@Table(name = "tribtipobaixasanepar")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
@NoArgsConstructor
public class TipoBaixaSanepar implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDTIPOBAIXASANEPAR")
    private Long id;

    @NotNull(message = "Descrição é obrigatória")
    @Column(length = 100, nullable = false)
    private String descricao;
}
