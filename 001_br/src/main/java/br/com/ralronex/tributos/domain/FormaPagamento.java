package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Forma de pagamento (cota única, parcelado, restante...) oferecida pelas dívidas e usada no
 * cálculo dos acréscimos e descontos.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "descricao"})
@Entity
@Table(name = "tribformapagamento")
public class FormaPagamento implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "formapagamento")
    @EloSequence
    private Long id;

    @NotNull(message = "Descrição é obrigatória")
    @Length(max = 50)
    @Caption("Descrição")
    private String descricao;

    @NotNull(message = "Tipo da forma de pagamento é obrigatório")
    @Caption("Tipo")
    private TipoFormaPagamento tipoFormaPagamento;

    /**
     * Ordem em que os boletos desta forma são emitidos no carnê.
     */
    @Column(name = "ordememissao")
    @Caption("Ordem de Emissão")
    private Long ordemEmissao;

}
