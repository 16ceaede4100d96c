/*
 * Stores one Sicredi registration response as a row of tribemissaorespostasicredi. The boleto is
 * identified by its number and exercise as plain values, not by a relation.
 */
package br.com.ralronex.tributos.domain.integracaoboleto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * What Sicredi answered to a boleto registration: the fields of its response as text, the boleto
 * it registered and, for hybrid boletos, the Pix data.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribemissaorespostasicredi")
public class EmissaoRespostaSicredi implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDEMISSAORESPOSTASICREDI")
    private Long id;

    /**
     * Set when the object is built, not when it is saved. Loading a row replaces it with the
     * stored value.
     */
    private LocalDateTime dataHora = LocalDateTime.now();

    private Long bloqueto;

    private Long exercicioBloqueto;

    @Column(length = 50)
    private String nossoNumero;

    @Column(length = 50)
    private String nossoNumeroRetornado;

    @Column(length = 60)
    private String linhaDigitavel;

    @Column(length = 60)
    private String codigoBarra;

    @Column(length = 250)
    private String nomeBeneficiario;

    /**
     * Document date and value are kept as the text received, so no parsing is done here and their
     * format is not checked.
     */
    @Column(length = 30)
    private String dataDocumento;

    @Column(length = 50)
    private String seuNumero;

    @Column(length = 30)
    private String valorDocumento;

    @Column(length = 100)
    private String txid;

    @Column(length = 4000)
    private String qrCode;

    /**
     * Raw response body, held in an unbounded text column.
     */
    @Column(columnDefinition = "text")
    private String response;
}
