package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;
import br.com.ralronex.tributos.dto.DocumentoFinalidadeDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Finalidade para a qual um tipo de documento é emitido num exercício, com a validade própria
 * quando o tipo tem validade por finalidade. A sequência numera as finalidades do tipo no
 * exercício.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "exercicio", "sequencia", "descricao"})
@Entity
@Table(name = "tribdocumentofinalidade")
public class DocumentoFinalidade implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRIBENTIDADETRIBUTACAO_IDKEY")
    private EntidadeTributacao entidadeTributacao;

    @JsonIgnore
    @MetaModelIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tipodocumento", referencedColumnName = "tipodocumento")
    private DocumentoTipo tipoDocumento;

    private Long entidade;

    @NotNull(message = "Exercício é obrigatório na finalidade")
    private Long exercicio;

    private Long sequencia;

    @NotNull(message = "Descrição é obrigatória na finalidade")
    @Length(max = 150)
    private String descricao;

    private Long validadeDia;

    private LocalDate validadeData;

    /**
     * Takes over the description and validity of the given finalidade; key, exercise and sequence
     * are kept.
     */
    public void merge(DocumentoFinalidade outra) {
        this.descricao = outra.getDescricao();
        this.validadeDia = outra.getValidadeDia();
        this.validadeData = outra.getValidadeData();
    }

    /**
     * A finalidade of the given type in the exercise of the given entidade tributação. The DTO's id
     * and sequence, when present, identify an existing finalidade.
     */
    public static DocumentoFinalidade from(DocumentoFinalidadeDTO dto, EntidadeTributacao entidadeTributacao,
                                           DocumentoTipo documentoTipo) {
        final DocumentoFinalidade finalidade = new DocumentoFinalidade();
        finalidade.setId(dto.getId());
        finalidade.setEntidadeTributacao(entidadeTributacao);
        finalidade.setTipoDocumento(documentoTipo);
        finalidade.setEntidade(entidadeTributacao.getEntidade().getId());
        finalidade.setExercicio(entidadeTributacao.getExercicio());
        finalidade.setSequencia(dto.getSequencia());
        finalidade.setDescricao(dto.getDescricao());
        finalidade.setValidadeDia(dto.getValidadeDia());
        finalidade.setValidadeData(dto.getValidadeData());
        return finalidade;
    }
}
