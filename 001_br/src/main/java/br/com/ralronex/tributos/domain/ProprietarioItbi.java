package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.itbi.ProprietarioItbiDTO;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Parte de um ITBI (comprador, vendedor, anuente ou novo proprietário), com a sua fração.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribproprietarioitbi")
public class ProprietarioItbi implements EloEntity<ProprietarioItbiId>, Serializable {

    @EmbeddedId
    private ProprietarioItbiId id;

    private BigDecimal percentual = BigDecimal.ZERO;

    private Boolean principal = Boolean.FALSE;

    /**
     * Fraction and principal flag of the given party; the key is set when it is added to an ITBI.
     */
    public static ProprietarioItbi from(ProprietarioItbiDTO dto) {
        final ProprietarioItbi proprietario = new ProprietarioItbi();
        proprietario.setPercentual(dto.getPercentual());
        proprietario.setPrincipal(Boolean.TRUE.equals(dto.getPrincipal()));
        return proprietario;
    }

    public boolean isTipo(TipoProprietarioItbi tipo) {
        return id != null && tipo.equals(id.getTipoProprietario());
    }
}
