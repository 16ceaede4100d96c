/*
 * Holds the amounts for one debit parcel revenue within one monetary update: the base, interest,
 * fine, correction, discount, original and updated values. Each row is keyed by the pair in
 * AtualizacaoMonetariaItemId.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "TRIBDEBITOPARCELARECREAJUSTE")
public class AtualizacaoMonetariaItem implements EloEntity<AtualizacaoMonetariaItemId>, Serializable {

    @EmbeddedId
    private AtualizacaoMonetariaItemId id;

    private BigDecimal valor;

    private BigDecimal valorJuros;

    private BigDecimal valorMulta;

    private BigDecimal valorCorrecao;

    private BigDecimal valorDesconto;

    private BigDecimal valorOriginal;

    private BigDecimal valorAtualizacao;


}
