package br.com.ralronex.tributos.domain.simam;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.dto.TipoArrecadacao;
import br.com.ralronex.tributos.dto.diarioarrecadacao.TipoOrigemReceita;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Formula;

/**
 * A collection (arrecadação) of a credit, by type of collection and revenue origin, as declared
 * to the TCE in the SIM-AM file ArrecadacaoCredito. hasErros tells whether the last validation of the SIM-AM import rules found errors for
 * the record.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString
@Entity
@Table(name = "tcearrtipocredito")
public class ArrecadacaoCredito implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idtcearrtipocredito")
    @EloSequence(sequenceName = "S_TCEARRTIPOCREDITO")
    private Long id;

    private Long nrArrecadacao;

    private Long nrAnoArrecadacao;

    @Convert(converter = SimAmConverters.TipoOrigemReceitaConverter.class)
    @Column(name = "idtipoorigemreceita")
    private TipoOrigemReceita tipoOrigemReceita;

    private Long nrCredito;

    private Long nrAnoCredito;

    private Long nrDivida;

    private Long nrAnoDivida;

    @Convert(converter = SimAmConverters.TipoArrecadacaoConverter.class)
    @Column(name = "idtipoarrecadacao")
    private TipoArrecadacao tipoArrecadacao;

    private Long nrMes;

    private Long nrAno;

    @Column(name = "vlarrecadacao")
    private BigDecimal valorArrecadacao;


    @Formula("(select count(*) > 0 from tceerrosimportacaosimam erro "
            + "where erro.idregistro = idtcearrtipocredito and erro.identificadorarquivo = 4)")
    private Boolean hasErros;

    /**
     * The record's id, as the maintenance screen reads it.
     */
    public Long getId_2() {
        return id;
    }
}
