/*
 * Maps one parcela-tributo inscribed in a book registro, keyed by the registro and the
 * parcela-tributo together. The factory of builds that key and copies the amounts computed for the
 * inscription from a GeraLivroDebitoParcelaTributoDTO. LivroRegistro's getValor...FromParcelas
 * methods sum these rows.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.dividaativa.GeraLivroDebitoParcelaTributoDTO;
import br.com.ralronex.tributos.dto.SituacaoLegal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Optional;

import javax.persistence.Convert;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Parcela-tributo inscrita num registro do livro, com os valores da inscrição. Quando a inscrição
 * englobou as parcelas, novaSubDivida é a subdívida do débito englobado gerado.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "triblivroparcelareceita")
public class LivroParcelaTributo implements EloEntity<LivroParcelaTributoId>, Serializable {

    /**
     * Composite key. Its livroRegistro field is the mappedBy target of
     * LivroRegistro.parcelaTributos.
     */
    @EmbeddedId
    private LivroParcelaTributoId id;

    /**
     * The tributo's value when launched.
     */
    private BigDecimal valorOriginal = BigDecimal.ZERO;

    /**
     * The principal inscribed.
     */
    private BigDecimal valor = BigDecimal.ZERO;

    /**
     * Interest, fine and monetary correction start at zero until of copies the DTO's values over
     * them.
     */
    private BigDecimal valorJuros = BigDecimal.ZERO;

    private BigDecimal valorMulta = BigDecimal.ZERO;

    private BigDecimal valorCorrecao = BigDecimal.ZERO;

    /**
     * New rows start in DIVIDA_ATIVA, and of does not change that.
     */
    private SituacaoLegal situacaoLegal = SituacaoLegal.DIVIDA_ATIVA;

    private Long novaSubDivida;

    /**
     * Starts as FALSE and is stored as text.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean estornado = Boolean.FALSE;

    /**
     * The inscription of one parcela-tributo in the registro, with the values calculated for it.
     */
    public static LivroParcelaTributo of(LivroRegistro livroRegistro, DebitoParcelaTributo debitoParcelaTributo,
                                         GeraLivroDebitoParcelaTributoDTO tributo) {
        // Both key parts are set here, so the row is ready to be added to the registro's list.
        final LivroParcelaTributoId id = new LivroParcelaTributoId();
        id.setLivroRegistro(livroRegistro);
        id.setDebitoParcelaTributo(debitoParcelaTributo);

        final LivroParcelaTributo livroParcelaTributo = new LivroParcelaTributo();
        livroParcelaTributo.setId(id);
        // Falls back to the DTO's principal when the debt has no original value. For example, with
        // getValorOriginal null and tributo.getValor 150.00, valorOriginal becomes 150.00. A null
        // debitoParcelaTributo or tributo throws NullPointerException on this line.
        livroParcelaTributo.setValorOriginal(Optional.ofNullable(debitoParcelaTributo.getValorOriginal()).orElse(tributo.getValor()));
        // The DTO values replace the zero defaults, so a null from the DTO is stored as null.
        // LivroRegistro's sums skip such nulls.
        livroParcelaTributo.setValor(tributo.getValor());
        livroParcelaTributo.setValorJuros(tributo.getValorJuros());
        livroParcelaTributo.setValorMulta(tributo.getValorMulta());
        livroParcelaTributo.setValorCorrecao(tributo.getValorCorrecao());
        // Stays null unless the DTO supplies a subdívida.
        livroParcelaTributo.setNovaSubDivida(tributo.getNovaSubDivida());
        return livroParcelaTributo;
    }
}
