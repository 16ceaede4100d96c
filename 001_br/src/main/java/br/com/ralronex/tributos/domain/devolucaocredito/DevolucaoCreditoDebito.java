/*
 * JPA entity that links a credit refund to one paid slip and the debt installment it settled. It
 * records the original and refunded values and splits them into principal, interest, fine,
 * correction and update amounts, each with its own discount. The key is an embedded composite id,
 * and Lombok equality uses only that id.
 */
package br.com.ralronex.tributos.domain.devolucaocredito;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.DebitoParcelaTributo;
import br.com.ralronex.tributos.domain.PagamentoBoleto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "TribDevolucaoCreditoDebito")
public class DevolucaoCreditoDebito implements EloEntity<DevolucaoCreditoDebitoId>, Serializable {

    @EmbeddedId
    DevolucaoCreditoDebitoId id;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idpagamentoBloqueto", referencedColumnName = "idpagamentoBloqueto" )
    PagamentoBoleto pagamentoBoleto;
    
    /**
     * Left out of JSON output, so serializing this entity never loads the lazy installment.
     * pagamentoBoleto has no such guard.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JsonIgnore
    @JoinColumn(name = "idDebitoParcelaReceita", referencedColumnName = "idDebitoParcelaReceita" )
    DebitoParcelaTributo debitoParcelaTributo;

    BigDecimal valorOriginal;

    BigDecimal valorDevolvido;

    BigDecimal valorPrincipal;

    BigDecimal valorJuros;

    BigDecimal valorMulta;

    BigDecimal valorCorrecao;

    BigDecimal valorAtualizacao;

    /**
     * These discount fields match the principal, interest, fine and correction values above, one
     * for each.
     */
    BigDecimal valorDescontoPrincipal;

    BigDecimal valorDescontoJuros;

    BigDecimal valorDescontoMulta;

    BigDecimal valorDescontoCorrecao;

    /**
     * Mapped with the default Boolean column type. efetuarCorrecao in the refund uses a string
     * converter instead.
     */
    Boolean alteraSituacaoParcela;

}
