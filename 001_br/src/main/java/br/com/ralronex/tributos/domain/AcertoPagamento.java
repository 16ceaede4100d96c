/*
 * JPA entity for table TRIBACERTOPAGAMENTO that records a timestamp, a user of up to 15
 * characters, a note of up to 400 characters, a reversal flag and a list of AcertoPagamentoItem
 * rows. Equality and hash code use the id alone. The items own the relationship through their
 * embedded key, and all operations cascade to them.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.converter.BooleanToStringConverter;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Data
@EqualsAndHashCode(of = "id")
@Table(name = "TRIBACERTOPAGAMENTO")
public class AcertoPagamento implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idacertopagamento")
    @EloSequence(sequenceName = "S05IDACERTOPAGAMENTO")
    private Long id;

    @Column(name = "datahora")
    private LocalDateTime dataAcerto;

    @Column(length = 15)
    private String usuario;

    @Column(length = 400)
    private String observacao;

    /**
     * Stored as a string through BooleanToStringConverter; it starts as FALSE, so a new record
     * never saves null here.
     */
    @Convert(converter = BooleanToStringConverter.class)
    private Boolean estornado = Boolean.FALSE;

    /**
     * mappedBy puts the foreign key on the item's id.acertoPagamento, so each added item must
     * point back to this entity; an item removed from the list is deleted because of
     * orphanRemoval.
     */
    @OneToMany(mappedBy = "id.acertoPagamento", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<AcertoPagamentoItem> acertoPagamentoItemList = new ArrayList<>();
}
