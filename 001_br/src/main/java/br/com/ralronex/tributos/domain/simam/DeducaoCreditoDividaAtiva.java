package br.com.ralronex.tributos.domain.simam;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.TipoDeducaoEnum;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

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
 * A deduction (dedução) of a debt in active debt (dívida ativa), as declared to the TCE in the
 * SIM-AM file DeducaoCreditoDA. hasErros tells whether the last validation of the SIM-AM import rules found errors for
 * the record.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString
@Entity
@Table(name = "tcededucaocreditoda")
public class DeducaoCreditoDividaAtiva implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idtcededucaocreditoda")
    @EloSequence(sequenceName = "S_TCEDEDUCAOCREDITODA")
    private Long id;

    @Convert(converter = SimAmConverters.TipoDeducaoConverter.class)
    @Column(name = "idtipodeducaocredito")
    private TipoDeducaoEnum idTipoDeducaoCredito;

    private Long nrDeducao;

    private Long nrAnoDeducao;

    private Long nrDivida;

    private Long nrAnoDivida;

    private Long cdControleLeiAto;

    private LocalDate dtDeducao;

    private BigDecimal vlDeducao;

    @Column(length = 4000)
    private String dsMotivo;


    @Formula("(select count(*) > 0 from tceerrosimportacaosimam erro "
            + "where erro.idregistro = idtcededucaocreditoda and erro.identificadorarquivo = 11)")
    private Boolean hasErros;
}
