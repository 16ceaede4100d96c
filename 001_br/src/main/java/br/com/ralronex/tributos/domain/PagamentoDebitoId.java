/*
 * Composite embedded key for PagamentoDebito that pairs a boleto payment id with the debt
 * installment tax record it settles. It is Serializable as JPA requires for composite keys. @Data
 * generates equals and hashCode from both fields.
 */
package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
@Embeddable
public class PagamentoDebitoId implements Serializable {

    @NotNull(message = "Id pagamento bloqueto é obrigatório no Pagamento Débito")
    @Column(name = "idpagamentobloqueto")
    private Long idPagamentoBoleto;

    /**
     * Part of the key is a ManyToOne reference, so key equality depends on DebitoParcelaTributo's
     * equals.
     */
    @ManyToOne
    @JoinColumn(name = "iddebitoparcelareceita", referencedColumnName = "iddebitoparcelareceita")
    private DebitoParcelaTributo debitoParcelaTributo;
}
