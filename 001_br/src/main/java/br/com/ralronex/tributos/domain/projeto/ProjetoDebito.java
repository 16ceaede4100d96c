/*
 * Maps one row of tribprojetodebito, linking a Projeto to a Debito through composite keys that
 * share the entidade column. The projeto join writes that column, while the debito join only reads
 * it through a formula, because Hibernate lets a column be writable through just one mapping. So
 * the projeto set on the row decides the stored entidade, and the debito is matched within that
 * same entidade.
 */
package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.Debito;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;

/**
 * Equality and hash code use only id, so two unsaved rows whose ids are both null compare equal.
 */
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribprojetodebito")
public class ProjetoDebito implements EloEntity<Long> {

	@Getter
	@Setter
	@Id
	@EloSequence(sequenceName = "s05tribprojetodebito")
	@Column(name = "projetodebito")
	private Long id;

    /**
     * Loaded lazily and joined on entidade, exercicioprojeto and projeto against the key columns
     * of Projeto.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumnsOrFormulas(value = {
            @JoinColumnOrFormula(column = @JoinColumn(name = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "exercicioprojeto", referencedColumnName = "exercicio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "projeto", referencedColumnName = "projeto"))
    })
	private Projeto projeto;

    /**
     * With no fetch type given, ManyToOne loads eagerly; when this row is written as JSON, the
     * debit's parcelas, tributos, observacoes and processos are left out.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties({"parcelas", "tributos", "observacoes", "processos"})
    @ManyToOne
    @JoinColumnsOrFormulas(value = {
            @JoinColumnOrFormula(formula = @JoinFormula(value = "entidade", referencedColumnName = "entidade")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "exerciciodebito", referencedColumnName = "exercicio")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "tipocadastro", referencedColumnName = "tipocadastro")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "cadastrogeral", referencedColumnName = "cadastrogeral")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento")),
            @JoinColumnOrFormula(column = @JoinColumn(name = "subdivida", referencedColumnName = "subdivida"))
    })
	private Debito debito;

    @Getter
    @Setter
    private Long projetoItem;

    @Getter
    @Setter
    private Long tipoGuiaRecolhimento;

}
