package br.com.ralronex.tributos.domain.tipomensagem;

import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Message given to a payment-file item when it is checked or written off. The id is the code of
 * TipoMensagemEnum; classificacao is the situação the item takes with this message, and the flags
 * say which manual corrections the message allows.
 */
@Entity
@Table(name = "TRIBTIPOMENSAGEM")
@Data
@EqualsAndHashCode(of = "id")
public class TipoMensagem implements EloEntity<Long> {

    @Id
    @Column(name = "tipoMensagem")
    private Long id;

    private String descricao;

    private ClassificacaoTipoMensagem classificacao;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean permiteConcederDesconto = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean permiteCorrecaoNossoNumero = Boolean.FALSE;

    @Convert(converter = BooleanToStringConverter.class)
    private Boolean permitePagoAMenor = Boolean.FALSE;
}
