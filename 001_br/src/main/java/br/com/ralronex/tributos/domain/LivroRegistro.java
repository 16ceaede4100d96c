/*
 * Maps one inscription in a dívida ativa book, keyed by the book and a sequence within it. It
 * holds page data, taxpayer details and stored totals. Its parcelaTributos list owns the inscribed
 * LivroParcelaTributo rows. The getValor...FromParcelas methods recompute each total from that
 * list, independently of the stored valor fields.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Registro (inscrição) de um débito ou parcela num livro de dívida ativa: folha, número da
 * inscrição, contribuinte e os valores inscritos.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "triblivroregistro")
public class LivroRegistro implements EloEntity<LivroRegistroId>, Serializable {

    /**
     * Equality and hashCode use only this key, which combines the Livro and the sequence.
     */
    @EmbeddedId
    private LivroRegistroId id;

    private Long numeroInscricao;

    private Long numeroFolha;

    /**
     * Position of the registro within its folha.
     */
    private Long sequenciaFolha;

    private LocalDate dataInscricao;

    /**
     * Loaded lazily, so reading it outside an open session may fail. nomeContribuinte keeps the
     * name as plain text alongside the reference.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pessoacontribuinte", referencedColumnName = "pessoa")
    private Pessoa pessoa;

    @Length(max = 150)
    private String nomeContribuinte;

    private Long tipoCadastro;

    @Column(name = "cadastrogeral")
    private Long cadastroGeralId;

    @Length(max = 4000)
    private String fundamentoLegal;

    /**
     * These are stored totals. Nothing in this class keeps them equal to the sums over
     * parcelaTributos.
     */
    private BigDecimal valorOriginal = BigDecimal.ZERO;

    private BigDecimal valorPrincipal = BigDecimal.ZERO;

    private BigDecimal valorJuros = BigDecimal.ZERO;

    private BigDecimal valorMulta = BigDecimal.ZERO;

    private BigDecimal valorCorrecao = BigDecimal.ZERO;

    /**
     * The association is bidirectional and the child owns the join through id.livroRegistro. Each
     * added LivroParcelaTributo must therefore also hold this registro in its key, or its foreign
     * key columns stay unset.
     */
    @OneToMany(mappedBy = "id.livroRegistro", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<LivroParcelaTributo> parcelaTributos = new ArrayList<>();

    /**
     * A new registro of the book with the given sequence.
     */
    public static LivroRegistro of(Livro livro, long sequencia) {
        // Builds only the key. Inscription number, page, taxpayer and values are left for the
        // caller to set.
        final LivroRegistroId id = new LivroRegistroId();
        id.setLivro(livro);
        id.setSequencia(sequencia);
        final LivroRegistro registro = new LivroRegistro();
        registro.setId(id);
        return registro;
    }

    /**
     * Each of these methods sums one amount over parcelaTributos; for example, rows of 100.00 and
     * 50.00 give 150.00.
     */
    public BigDecimal getValorOriginalFromParcelas() {
        return soma(LivroParcelaTributo::getValorOriginal);
    }

    public BigDecimal getValorPrincipalFromParcelas() {
        return soma(LivroParcelaTributo::getValor);
    }

    public BigDecimal getValorJurosFromParcelas() {
        return soma(LivroParcelaTributo::getValorJuros);
    }

    public BigDecimal getValorMultaFromParcelas() {
        return soma(LivroParcelaTributo::getValorMulta);
    }

    public BigDecimal getValorCorrecaoFromParcelas() {
        return soma(LivroParcelaTributo::getValorCorrecao);
    }

    /**
     * Maps each row to the chosen amount, drops nulls and adds starting from zero. An empty list
     * or all-null amounts therefore give 0 rather than null.
     */
    private BigDecimal soma(Function<LivroParcelaTributo, BigDecimal> valor) {
        return parcelaTributos.stream()
            .map(valor)
            .filter(java.util.Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
