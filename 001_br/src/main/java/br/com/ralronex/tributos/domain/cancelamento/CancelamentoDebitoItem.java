/*
 * Records one parcel tax inside a cancellation. The key ties the row to both, four amounts hold
 * what was cancelled, and the reversal fields stay empty until estornado is set true. Lombok's
 * @Data gives the accessors, with equality, hash and toString narrowed to the key.
 */
package br.com.ralronex.tributos.domain.cancelamento;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.MotivoDeducao;
import br.com.ralronex.tributos.dto.SituacaoLegal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * A parcel tax cancelled by a cancellation, with the amounts cancelled and, once reversed, the
 * reversal data.
 */
@Data
@NoArgsConstructor
@ToString(of = "id")
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "TRIBCANCELAMENTODEBITOITEM")
public class CancelamentoDebitoItem implements EloEntity<CancelamentoDebitoItemPk>, Serializable {

    @EmbeddedId
    private CancelamentoDebitoItemPk id;

    /**
     * The amounts start at zero rather than null, so a new item has a usable value before any is
     * set.
     */
    private BigDecimal valor = BigDecimal.ZERO;

    private BigDecimal valorJuros = BigDecimal.ZERO;

    private BigDecimal valorMulta = BigDecimal.ZERO;

    private BigDecimal valorCorrecao = BigDecimal.ZERO;

    private SituacaoLegal situacaoLegal;

    private Long idProcesso;

    private Long exercicioProcesso;

    /**
     * A many-to-one is fetched eagerly by default, unlike the lazy links inside the key.
     */
    @ManyToOne
    @JoinColumn(name = "motivodesconto", referencedColumnName = "motivodesconto")
    private MotivoDeducao motivoDesconto;

    private Boolean estornado = Boolean.FALSE;

    private LocalDate dataEstorno;

    @Length(max = 250)
    private String usuarioEstorno;

    @Length(max = 100)
    private String programaEstorno;

    @Column(length = 1000)
    private String observacao;
}
