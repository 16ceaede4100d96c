/*
 * Header of a debt query run in batch, saved in consultadebito with its entity, time and user.
 * Each ConsultaDebitoItem points here through idconsultadebito. The batch run itself is linked
 * through job_execution_id.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.batch.BatchJobExecution;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Length;

/**
 * Consulta de débitos processada em lote: os débitos encontrados ficam nos itens, e o filtro usado
 * fica nos parâmetros da execução do lote.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "consultadebito")
public class ConsultaDebito implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "id")
    @EloSequence
    private Long id;

    private Long entidade;

    private LocalDateTime dataConsulta;

    @Length(max = 250)
    private String usuario;

    /**
     * Lazy and left out of JSON, so exposing a query does not pull in the batch execution.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "job_execution_id")
    private BatchJobExecution batchJobExecution;

}
