/*
 * Persists one debt item of a CDA that was taken into a protest. It copies from
 * DocumentoItemDividaAtiva the item's identification (exercício, cadastro, dívida, subdívida,
 * parcela, tributo) and its four amounts. The key is the embedded ProtestoItemId, which holds the
 * protest and a sequence. The factory from() fills everything except that sequence, and the
 * sequence column is declared non-null, so the caller must number each item before the insert.
 */
package br.com.ralronex.tributos.domain.protesto;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoItemDividaAtiva;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A debt item of the CDA taken into a protest, with the values it had in the CDA.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@NoArgsConstructor
@Entity
@Table(name = "TRIBPROTESTOITEM")
public class ProtestoItem implements EloEntity<ProtestoItemId> {

    /**
     * Equality and hashing of the item rely on this key alone, so they compare the protest and the
     * sequence together.
     */
    @EmbeddedId
    private ProtestoItemId id;

    /**
     * Joined from iddocumento to the document's idkey column, loaded lazily and left out of JSON.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddocumento", referencedColumnName = "idkey")
    private Documento documento;

    private Long exercicioDebito;

    private Long tipoCadastro;

    private Long cadastroGeral;

    private Long divida;

    private Long subDivida;

    private Long parcela;

    @Column(length = 20)
    private String tributo;

    /**
     * All four amounts start at zero with two decimals, but from() replaces them with whatever the
     * CDA item holds.
     */
    @Column(precision = 17, scale = 2)
    private BigDecimal valor = BigDecimal.ZERO;

    @Column(precision = 17, scale = 2)
    private BigDecimal valorJuros = BigDecimal.ZERO;

    @Column(precision = 17, scale = 2)
    private BigDecimal valorMulta = BigDecimal.ZERO;

    @Column(precision = 17, scale = 2)
    private BigDecimal valorCorrecao = BigDecimal.ZERO;

    /**
     * Item of the protest for one debt item of the CDA. The sequence is left unset for the caller
     * to number the items.
     */
    public static ProtestoItem from(final Protesto protesto, final DocumentoItemDividaAtiva cda, final Documento documento) {
        final ProtestoItem item = new ProtestoItem();
        // The key is created with the protest already set, so every item built here already
        // belongs to that protest when it is numbered.
        item.setId(ProtestoItemId.of(protesto, null));
        item.setDocumento(documento);
        item.setExercicioDebito(cda.getExercicioDebito());
        item.setTipoCadastro(cda.getTipoCadastro());
        item.setCadastroGeral(cda.getCadastroGeral());
        // The CDA item exposes this value as getCodigoDivida; here it is stored as divida.
        item.setDivida(cda.getCodigoDivida());
        item.setSubDivida(cda.getSubDivida());
        item.setParcela(cda.getParcela());
        item.setTributo(cda.getTributo());
        // BigDecimal is immutable, so sharing these references is harmless: a later setter call on
        // the CDA item replaces its own value without touching this row.
        item.setValor(cda.getValor());
        item.setValorJuros(cda.getValorJuros());
        item.setValorMulta(cda.getValorMulta());
        item.setValorCorrecao(cda.getValorCorrecao());
        return item;
    }

}
