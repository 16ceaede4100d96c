package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Convert;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Livro de inscrição em dívida ativa: o filtro com que foi gerado, quantos registros cabem em cada
 * folha e os totais inscritos.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "triblivro")
public class Livro implements EloEntity<LivroId>, Serializable {

    @EmbeddedId
    private LivroId id;

    private LocalDate dataInclusao;

    private LocalDate dataVencimentoInicial;

    private LocalDate dataVencimentoFinal;

    @Length(max = 1000)
    private String filtroExercicioDebito;

    @Length(max = 1000)
    private String filtroCadastroGeral;

    @Length(max = 1000)
    private String filtroDivida;

    private Long numeroRegistroFolha;

    @Length(max = 250)
    private String usuario;

    /**
     * The overdue parcels of a debt are englobed into one new debt when inscribed.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean englobaParcelas = Boolean.FALSE;

    private BigDecimal valorTotalOriginal = BigDecimal.ZERO;

    private BigDecimal valorTotalJuros = BigDecimal.ZERO;

    private BigDecimal valorTotalMulta = BigDecimal.ZERO;

    private BigDecimal valorTotalCorrecao = BigDecimal.ZERO;

    private BigDecimal valorTotal = BigDecimal.ZERO;

    /**
     * The batch execution that generated the book.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "job_execution_id")
    private BatchJobExecution batchJobExecution;

    public static Livro of(LivroId id) {
        final Livro livro = new Livro();
        livro.setId(id);
        return livro;
    }

    /**
     * A new book gets its number when saved.
     */
    @Override
    @JsonIgnore
    public boolean isNew() {
        return id == null || id.getLivro() == null;
    }
}
