package br.com.ralronex.tributos.domain.sanepar;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Debito;
import br.com.ralronex.tributos.enums.sanepar.SituacaoItemSanepar;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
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
 * A line of a Sanepar write-off lot: the matrícula and the value collected, and what processing
 * made of it (situação and message, the debit and boleto generated for it).
 */
@Entity
@Table(name = "tribbaixasaneparitem")
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "linha", "matricula", "valor", "situacao"})
@NoArgsConstructor
public class BaixaSaneparItem implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDBAIXASANEPARITEM")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idbaixasanepar", referencedColumnName = "id", nullable = false)
    private BaixaSanepar baixa;

    /**
     * Line of the item in the imported file.
     */
    private Long linha;

    private Long matricula;

    @Column(precision = 17, scale = 2)
    private BigDecimal valor;

    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    private SituacaoItemSanepar situacao;

    @Column(length = 4000)
    private String mensagem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddebito", referencedColumnName = "iddebito")
    private Debito debito;

    private Long parcela;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idbloqueto", referencedColumnName = "idkey")
    private Bloqueto boleto;

    /**
     * The item's id as the processing logs show it.
     */
    public Long getId_2() {
        return id;
    }

    /**
     * Cuts the message to the column's 4000 characters.
     */
    public void setMensagem(String mensagem) {
        this.mensagem = mensagem != null && mensagem.length() > 4000 ? mensagem.substring(0, 4000) : mensagem;
    }
}
