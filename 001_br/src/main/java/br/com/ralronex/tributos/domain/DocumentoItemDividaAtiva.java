/*
 * Envers-audited JPA entity for one item of a dívida ativa certificate: a parcel and tributo of a
 * débito inscribed in a livro, with the amounts updated at issue. The embedded key holds the
 * certificate's columns plus the item sequence, and those same columns join read-only to the
 * Documento. Livro, Divida and Debito are resolved through join formulas over the item's own
 * columns and are not audited. The factory method to builds an item from a standalone generation
 * DTO, and getTotal sums the four amounts.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.dto.DebitoGeracaoDividaAtivaAvulsaDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

/**
 * Item de uma certidão de dívida ativa: uma parcela-tributo inscrita em livro, com os valores
 * atualizados na emissão.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Audited
@Entity
@Table(name = "tribdocumentoitemdividaativa")
public class DocumentoItemDividaAtiva implements EloEntity<DocumentoItemDividaAtivaId>, Serializable {

    /**
     * Holds entidade, exercício, tipo de documento, documento and sequence. These columns are
     * written only through the id, because the document link is not insertable.
     */
    @EmbeddedId
    private DocumentoItemDividaAtivaId id;

    /**
     * The certificate is joined on the key's columns, so this link is read-only.
     */
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
        @JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
        @JoinColumn(name = "exercicio", referencedColumnName = "exercicio", insertable = false, updatable = false),
        @JoinColumn(name = "tipodocumento", referencedColumnName = "tipodocumento", insertable = false, updatable = false),
        @JoinColumn(name = "documento", referencedColumnName = "documento", insertable = false, updatable = false)
    })
    private Documento documento;

    /**
     * The book of the same entidade where the parcel is inscribed.
     */
    @NotAudited
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({
        // Entidade is read from the item's own column by formula, while exerciciolivro and livro
        // are mapped as this link's join columns.
        @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
        @JoinColumnOrFormula(column = @JoinColumn(name = "exerciciolivro", referencedColumnName = "exercicio")),
        @JoinColumnOrFormula(column = @JoinColumn(name = "livro", referencedColumnName = "livro"))
    })
    private Livro livro;

    private Long numeroInscricao;

    private Long numeroFolha;

    private Long tipoCadastro;

    private Long cadastroGeral;

    private Long exercicioDebito;

    /**
     * Plain column kept next to the divida link, which only reads guiarecolhimento, so to sets
     * both to keep them equal.
     */
    @Column(name = "guiarecolhimento")
    private Long codigoDivida;

    private Long subDivida;

    private Long parcela;

    @Column(name = "receita")
    private String tributo;

    /**
     * Amounts start at zero, but the setters and to accept null, which getTotal then counts as
     * zero.
     */
    private BigDecimal valor = BigDecimal.ZERO;

    private BigDecimal valorMulta = BigDecimal.ZERO;

    private BigDecimal valorJuros = BigDecimal.ZERO;

    private BigDecimal valorCorrecao = BigDecimal.ZERO;

    /**
     * Resolved from entidade, the debt's exercício and the dívida code; setting it does not change
     * codigoDivida.
     */
    @NotAudited
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({
        // All three parts are formulas, so this link writes nothing. Here exerciciodebito is the
        // debt's exercise, not the certificate's.
        @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "exerciciodebito", referencedColumnName = "exercicio")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "guiarecolhimento", referencedColumnName = "guiarecolhimento"))
    })
    private Divida divida;

    /**
     * The débito of the item's parcel, resolved from the item's columns.
     */
    @NotAudited
    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas({
        // The débito is found only when entidade, exercício, cadastro type, cadastro, dívida and
        // subdívida all match. Parcel and tributo are not part of the join.
        @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "exerciciodebito", referencedColumnName = "exercicio")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "tipocadastro", referencedColumnName = "tipoCadastro")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "cadastrogeral", referencedColumnName = "cadastroGeral")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "guiarecolhimento", referencedColumnName = "guiarecolhimento")),
        @JoinColumnOrFormula(formula = @JoinFormula(value = "subdivida", referencedColumnName = "subdivida"))
    })
    private Debito debito;

    /**
     * Value plus multa, juros and correção; a null part counts as zero.
     */
    @JsonIgnore
    public BigDecimal getTotal() {
        // Example: valor 100.00, multa 2.00, juros null and correção 1.50 give 103.50. The scale
        // follows BigDecimal.add, taking the larger operand scale.
        return Optional.ofNullable(valor).orElse(BigDecimal.ZERO)
            .add(Optional.ofNullable(valorMulta).orElse(BigDecimal.ZERO))
            .add(Optional.ofNullable(valorJuros).orElse(BigDecimal.ZERO))
            .add(Optional.ofNullable(valorCorrecao).orElse(BigDecimal.ZERO));
    }

    /**
     * The item of a standalone certificate for one inscribed tributo, under the given key.
     */
    public static DocumentoItemDividaAtiva to(Livro livro, DebitoGeracaoDividaAtivaAvulsaDTO debito, Divida divida,
                                              DocumentoItemDividaAtivaId id) {
        final DocumentoItemDividaAtiva item = new DocumentoItemDividaAtiva();
        item.setId(id);
        item.setLivro(livro);
        item.setNumeroInscricao(debito.getNumeroInscricao());
        item.setNumeroFolha(debito.getNumeroFolha());
        item.setTipoCadastro(debito.getTipoCadastro());
        item.setCadastroGeral(debito.getCadastroGeral());
        // The DTO's exercício is the debt's exercise and goes to exercicioDebito; the
        // certificate's exercise stays in the id.
        item.setExercicioDebito(debito.getExercicio());
        item.setTributo(debito.getReceita());
        item.setDivida(divida);
        // Copied from divida because the divida link writes no column; a null divida throws
        // NullPointerException here.
        item.setCodigoDivida(divida.getDivida());
        item.setSubDivida(debito.getSubDivida());
        item.setParcela(debito.getParcela());
        // DTO amounts are copied as they are, so a null amount replaces the zero default.
        item.setValor(debito.getValor());
        item.setValorMulta(debito.getValorMulta());
        item.setValorJuros(debito.getValorJuros());
        item.setValorCorrecao(debito.getValorCorrecao());
        return item;
    }
}
