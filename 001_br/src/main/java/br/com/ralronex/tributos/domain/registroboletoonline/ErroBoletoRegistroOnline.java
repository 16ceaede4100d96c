/*
 * JPA entity that records a failed online boleto registration: the raw request and response bytes,
 * when the integration ran, the boleto id and a text detail. The id comes from a named sequence
 * through EloSequence, and equality uses only the id.
 */
package br.com.ralronex.tributos.domain.registroboletoonline;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang.StringUtils;

@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "triberroregistroboletoonline")
public class ErroBoletoRegistroOnline implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "iderroregistroboletoonline")
    @EloSequence(sequenceName = "S05IDERROREGISTROBOLETOONLINE")
    private Long id;

    private byte[] request;

    private byte[] response;

    @Column(name = "datahoraintegracao")
    private LocalDateTime dataHoraIntegracao;

    @Column(name = "idboleto")
    private Long idBoleto;

    private String detalhes;
    
    /**
     * Replaces the Lombok setter. Null clears the field; longer text is cut to 4000 characters by
     * StringUtils.abbreviate, so a 5000-character message keeps 3997 characters plus "...".
     */
    public void setDetalhes(String text) {
        if (Objects.isNull(text)) {
            detalhes = null;
            return;
        }
        detalhes = StringUtils.abbreviate(text, 4000);
    }

}
