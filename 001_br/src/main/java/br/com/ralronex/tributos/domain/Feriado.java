/*
 * Stores a holiday as a required date with an optional description of up to 100 characters, under
 * a sequence-generated id.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.validator.constraints.Length;

/**
 * Feriado, que não conta como dia útil nos prazos e na contagem de dias de atraso.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "feriado")
public class Feriado implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    /**
     * Only the day is kept, with no time or zone, which matches a holiday that covers the whole
     * day.
     */
    @NotNull(message = "Data é obrigatória")
    private LocalDate data;

    @Length(max = 100)
    private String descricao;

}
