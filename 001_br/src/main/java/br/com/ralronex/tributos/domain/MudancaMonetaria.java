package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;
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
 * Mudança da moeda nacional. Valores vencidos antes da data da mudança são divididos pelo fator de
 * conversão quando atualizados para uma data de referência posterior a ela.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribmudancamonetaria")
public class MudancaMonetaria implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idkey")
    @EloSequence
    private Long id;

    @Length(max = 50)
    private String descricao;

    @NotNull(message = "Data da mudança é obrigatória")
    private LocalDate dataMudanca;

    @NotNull(message = "Fator de conversão é obrigatório")
    private BigDecimal fatorConversao;

}
