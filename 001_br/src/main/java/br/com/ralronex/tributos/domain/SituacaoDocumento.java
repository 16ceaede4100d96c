package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.hibernate.validator.constraints.Length;

/**
 * Situação de um documento emitido. As situações 1 (aberto) e 2 (cancelado) são as que o sistema
 * atribui; as situações de cancelamento tiram o documento da impressão web.
 */
@Data
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
@Entity
@Table(name = "tribsituacaodocumento")
public class SituacaoDocumento implements EloEntity<Long>, Serializable {

    private static final Long ABERTO = 1L;
    private static final Long CANCELADO = 2L;

    @Id
    @Column(name = "idsituacaodocumento")
    private Long id;

    @Length(max = 50)
    @Caption("Descrição")
    private String descricao;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean cancelamento = Boolean.FALSE;

    private SituacaoDocumento(Long id, String descricao, Boolean cancelamento) {
        this.id = id;
        this.descricao = descricao;
        this.cancelamento = cancelamento;
    }

    /**
     * The open situation, as a reference to its row.
     */
    public static SituacaoDocumento aberto() {
        return new SituacaoDocumento(ABERTO, "Aberto", Boolean.FALSE);
    }

    /**
     * The cancelled situation, as a reference to its row.
     */
    public static SituacaoDocumento cancelado() {
        return new SituacaoDocumento(CANCELADO, "Cancelado", Boolean.TRUE);
    }
}
