/*
 * Maps a boleto model for an entidade. It ties the model to a Convenio and to the report that
 * prints it, identified by number and type. Bean validation requires the entidade and the
 * description. The report type is stored in a one-character column through TipoRelatorioConverter.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.tributos.domain.relatorio.TipoRelatorio;
import br.com.ralronex.tributos.domain.relatorio.TipoRelatorioConverter;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Modelo de boleto: o convênio bancário que recebe e o relatório que imprime o boleto.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "tribmodelobloqueto")
public class ModeloBoleto implements EloEntity<Long>, Serializable {

    // Stored in the modelobloqueto column and drawn through EloSequence without a named sequence.
    @Id
    @Column(name = "modelobloqueto")
    @EloSequence
    private Long id;

    @NotNull(message = "Entidade é obrigatória")
    private Long entidade;

    @NotNull(message = "Descrição é obrigatória")
    @Length(max = 100)
    @Caption("Descrição")
    private String descricao;

    // No referencedColumnName is given, so idconvenio joins to the primary key of Convenio.
    @ManyToOne
    @JoinColumn(name = "idconvenio")
    @Caption("Convênio")
    private Convenio convenio;

    /**
     * Report that prints the boleto, with its type.
     */
    private Long relatorio;

    // Read together with relatorio to identify the report. The column holds a single character
    // produced by the converter.
    @Convert(converter = TipoRelatorioConverter.class)
    @Column(name = "tiporelatorio", length = 1)
    private TipoRelatorio tipoRelatorio;

}
