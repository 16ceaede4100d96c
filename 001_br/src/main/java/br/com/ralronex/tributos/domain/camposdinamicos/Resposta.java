/*
 * Mapped superclass for an answer to one Campo, holding either free text in valor or a chosen
 * Alternativa. It has no table of its own, so concrete subclasses supply one. The id's sequence
 * name comes from an expression evaluated per entity through sequenceRespostaService. Before every
 * insert or update, onChange requires an alternative for multiple-choice fields and a non-blank
 * value for all other types. copyTo moves the shared state onto a subclass instance.
 */
package br.com.ralronex.tributos.domain.camposdinamicos;

import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;
import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@MappedSuperclass
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "campo"})
public class Resposta implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceNameFactory = "#{sequenceRespostaService.getExpression(#entity)}", applyOnMerge = true)
    private Long id;

    // The relation itself is not audited, and revision diffs skip the Campo properties listed
    // here.
    @ManyToOne
    @JoinColumn(name = "idcampo")
    @NotNull
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @Caption("Campo")
    @DiffRevisionIgnoreProperties({"id", "ordem", "codigo", "tipo", "obrigatorio", "armazenaResultadoCalculo", "validacoes", "alternativas"})
    private Campo campo;

    @Caption("Valor")
    private String valor;

    // Required only for MULTIPLA_ESCOLHA fields, as enforced in onChange.
    @ManyToOne
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @JoinColumn(name = "idalternativa")
    @Caption("Alternativa")
    @DiffRevisionIgnoreProperties("id")
    private Alternativa alternativa;

    // Sets id, campo, valor and alternativa on the given instance and returns it, so the target
    // shares the same Campo and Alternativa objects. The argument must not be null.
    public <T extends Resposta> T copyTo(T respostaChild) {
        respostaChild.setId(getId());
        respostaChild.setCampo(getCampo());
        respostaChild.setValor(getValor());
        respostaChild.setAlternativa(getAlternativa());
        return respostaChild;
    }

    // JPA lifecycle callback that runs before every persist and update. campo must be set, or
    // getTipo fails on null. Each answer is checked by one rule according to its type. A
    // MULTIPLA_ESCOLHA answer with an alternativa passes even when valor is empty. A TEXTO answer
    // of "  " fails as blank. A failure throws EloValidationException, which stops the write.
    @PrePersist
    @PreUpdate
    public void onChange() {
        if (getCampo().getTipo().equals(TipoCampo.MULTIPLA_ESCOLHA) && Objects.isNull(getAlternativa())) {
            throw new EloValidationException(String.format("Resposta para campo \"%s\" do tipo \"%s\" não possui alternativa selecionada.",
                                                           campo.getDescricao(),
                                                           campo.getTipo().getDescricao()));
        }

        if (!getCampo().getTipo().equals(TipoCampo.MULTIPLA_ESCOLHA) && StringUtils.isBlank(getValor())) {
            throw new EloValidationException(String.format("Resposta para campo \"%s\" do tipo \"%s\" não possui valor informado.",
                                                           campo.getDescricao(),
                                                           campo.getTipo().getDescricao()));
        }
    }

}
