/*
 * Composite key of an update item, made of the update id and the debit parcel revenue id, both
 * required. @Data supplies the equals and hashCode that an embedded id needs.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
@Embeddable
public class AtualizacaoMonetariaItemId implements Serializable {

    @NotNull
    @Caption("ID do reajuste")
    private Long idreajuste;

    @NotNull
    @Caption("ID do d\u00e9bito parcela receita")
    private Long iddebitoparcelareceita;

}
