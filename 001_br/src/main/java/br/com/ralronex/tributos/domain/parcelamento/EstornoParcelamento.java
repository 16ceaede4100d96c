/*
 * Maps reversal rows of table tribestornoparcelamento to a Hibernate entity that is never updated,
 * and turns each row into an EstornoParcelamentoRowDTO. Lombok supplies the accessors, and
 * equality and hash code rest on the id alone.
 */
package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.parcelamento.EstornoParcelamentoRowDTO;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.Immutable;

/**
 * A reversal of an instalment agreement. The remote service that reverses agreements writes these
 * rows; here they are only read.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Immutable
@Table(name = "tribestornoparcelamento")
public class EstornoParcelamento implements EloEntity<Long>, Serializable {

    /**
     * Equality uses only this key, so two instances that both have a null id compare equal.
     */
    @Id
    @Column(name = "idestornoparcelamento")
    private Long id;

    private Long idParcelamento;

    private LocalDate dataEstorno;

    @Column(length = 250)
    private String usuario;

    @Column(length = 4000)
    private String motivo;

    private Boolean desfeito;

    /** The day the reversal was undone. */
    private LocalDate dataDesfeito;

    /**
     * Copies every field except dataDesfeito into a new DTO. The desfeito flag passes through as
     * it is, null included.
     */
    public EstornoParcelamentoRowDTO toDto() {
        EstornoParcelamentoRowDTO dto = new EstornoParcelamentoRowDTO();
        dto.setId(id);
        dto.setIdParcelamento(idParcelamento);
        dto.setDataEstorno(dataEstorno);
        dto.setUsuario(usuario);
        dto.setMotivo(motivo);
        dto.setDesfeito(desfeito);
        return dto;
    }
}
