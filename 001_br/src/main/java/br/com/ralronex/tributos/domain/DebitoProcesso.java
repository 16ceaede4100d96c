/*
 * JPA entity for tribdebitoprocesso, linking one debt (Debito) to a process identified by
 * exercicioProcesso and idProcesso, with an optional note. The debt key is held twice: as
 * validated scalar columns, which are what get written, and as a read-only lazy association built
 * on the same columns. The of factory fills only the process fields, so the id and the debt key
 * must be set before the bean validation constraints pass.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "tribdebitoprocesso")
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class DebitoProcesso implements EloEntity<DebitoProcessoId>, Serializable {

    @EmbeddedId
    private DebitoProcessoId id;

    /**
     * Stored in column exercicioDebito, which the association joins to Debito's exercicio column.
     */
    @NotNull(message = "Exercício débito é obrigatório na Debito Processo")
    private Long exercicioDebito;

    @NotNull(message = "Tipo cadastro é obrigatório na Debito Processo")
    private Long tipoCadastro;

    @NotNull(message = "Cadastro é obrigatório na Debito Processo")
    private Long cadastroGeral;

    @Column(name = "guiarecolhimento")
    @NotNull(message = "Dívida é obrigatória na Debito Processo")
    private Long divida;

    @NotNull(message = "Subdivida é obrigatória na Debito Processo")
    private Long subDivida;

    /**
     * Every join column is marked not insertable and not updatable, so this link only reads. The
     * scalar fields above set the debt key when the row is saved.
     */
    @MetaModelIgnore
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({@JoinColumn(name = "entidade", referencedColumnName = "entidade", insertable = false, updatable = false),
            @JoinColumn(name = "exercicioDebito", referencedColumnName = "exercicio", insertable = false, updatable = false),
            @JoinColumn(name = "tipocadastro", referencedColumnName = "tipoCadastro", insertable = false, updatable = false),
            @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral", insertable = false, updatable = false),
            @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento", insertable = false, updatable = false),
            @JoinColumn(name = "subdivida", referencedColumnName = "subdivida", insertable = false, updatable = false)})
    private Debito debito;

    @NotNull(message = "Exercício processo é obrigatório na Debito Processo")
    private Long exercicioProcesso;

    @NotNull(message = "Id Processo é obrigatório na Debito Processo")
    private Long idProcesso;

    /**
     * A null note passes, since Length checks only non-null values. Longer text fails validation.
     */
    @Length(max = 2000, message = "Tamanho máximo da observação é de 2000")
    private String observacao;

    /**
     * Leaves id, exercicioDebito, tipoCadastro, cadastroGeral, divida and subDivida null.
     * Validation fails on their NotNull rules until the caller sets them.
     */
    public static final DebitoProcesso of(Long exercicioProcesso, Long idProcesso, String observacao) {
        DebitoProcesso processo = new DebitoProcesso();
        processo.setExercicioProcesso(exercicioProcesso);
        processo.setIdProcesso(idProcesso);
        processo.setObservacao(observacao);

        return processo;
    }
}
