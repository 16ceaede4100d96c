package br.com.ralronex.tributos.domain.sanepar;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.time.LocalDate;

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
 * A write-off lot imported from a Sanepar file. Its items (BaixaSaneparItem) are the file's lines;
 * debits and boletos made for them are launched and due on dataLancamento.
 */
@Entity
@Table(name = "tribbaixasanepar")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString
@NoArgsConstructor
public class BaixaSanepar implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDBAIXASANEPAR")
    private Long id;

    @NotNull(message = "Tipo da baixa é obrigatório")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idtipobaixasanepar", referencedColumnName = "id", nullable = false)
    private TipoBaixaSanepar tipo;

    @NotNull(message = "Data de lançamento é obrigatória")
    private LocalDate dataLancamento;

    @Column(length = 250)
    private String usuario;
}
