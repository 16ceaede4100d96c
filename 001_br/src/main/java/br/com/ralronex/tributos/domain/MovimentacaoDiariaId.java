/*
 * Composite embeddable key of a daily movement, made of entity and day, both required. @Data gives
 * equals and hashCode over both fields.
 */
package br.com.ralronex.tributos.domain;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Chave da movimentação diária: a entidade e o dia.
 */
@Data
@Embeddable
public class MovimentacaoDiariaId implements Serializable {

    @NotNull(message = "Entidade é obrigatória na Movimentação Diária")
    private Long entidade;

    @NotNull(message = "Data é obrigatória na Movimentação Diária")
    private LocalDate data;

}
