/*
 * Audited JPA entity for a dated note on a general registration, in the table tribobservacao. Its
 * composite id shares the type and registration columns with the owning relation through @MapsId,
 * and copy() builds a detached duplicate.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.validator.constraints.Length;
import org.springframework.beans.BeanUtils;

@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Audited
@Table(name = "tribobservacao")
public class CadastroGeralObservacao implements EloEntity<CadastroGeralObservacaoId>, Serializable {

    // Composite key, and the only value used by equals and hashCode. Revision diffs skip its two
    // registration parts.
    @EmbeddedId
    @DiffRevisionIgnoreProperties({"tipoCadastro", "cadastroGeral"})
    private CadastroGeralObservacaoId id;

    // The two join columns fill the matching parts of the embedded id. The relation is hidden from
    // JSON and the metamodel.
    @MapsId("tipocadastro,cadastrogeral")
    @MetaModelIgnore
    @JsonIgnore
    @ManyToOne
    @JoinColumns(value = {
            @JoinColumn(name = "tipocadastro", referencedColumnName = "tipocadastro"),
            @JoinColumn(name = "cadastrogeral", referencedColumnName = "cadastrogeral")
    })
    private CadastroGeral cadastroGeral;

    // Required, and limited to 4000 characters with the message shown.
    @NotNull
    @Length(max = 4000, message = "Tamanho máximo para descrição é 4000.")
    @Caption("Descrição")
    private String descricao;

    @Caption("Data")
    private LocalDate data;

    // Validation rejects a user name longer than 15 characters.
    @Length(max = 15, message = "Tamanho máximo para usuário é 15.")
    @Caption("Usuário")
    private String usuario;

    @Caption("Exercício")
    private Long exercicioProcesso;

    @Caption("Tipo Processo")
    private Long tipoProcesso;

    @Caption("Número Processo")
    private Long numeroProcesso;

    // BeanUtils copies every readable property except cadastroGeral by reference. The copy shares
    // the same id object, so it equals the original and has a null owner until one is set.
    public CadastroGeralObservacao copy() {
        CadastroGeralObservacao observacao = new CadastroGeralObservacao();
        BeanUtils.copyProperties(this, observacao, "cadastroGeral");
        return observacao;
    }

}
