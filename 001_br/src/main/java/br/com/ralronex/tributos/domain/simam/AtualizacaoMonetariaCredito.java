package br.com.ralronex.tributos.domain.simam;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.enums.TipoAtualizacaoCreditoSimAm;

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
 * A monetary update (atualização monetária) of a credit, as declared to the TCE in the SIM-AM
 * file AtualizacaoCredito. hasErros tells whether the last validation of the SIM-AM import rules found errors for
 * the record.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString
@Entity
@Table(name = "tceatualizamonecred")
public class AtualizacaoMonetariaCredito implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idtceatualizamonecred")
    @EloSequence(sequenceName = "S_TCEATUALIZAMONECRED")
    private Long id;

    private Long nrAtualizacao;

    private Long nrAnoAtualizacao;

    private Long nrCredito;

    private Long nrAnoCredito;

    private Long cdControleLeiAto;

    @Convert(converter = SimAmConverters.TipoAtualizacaoCreditoConverter.class)
    @Column(name = "idtipoatualizacaocredito")
    private TipoAtualizacaoCreditoSimAm tipoAtualizacaoCredito;

    private LocalDate dtAtualizacao;

    private BigDecimal vlAtualizacao;


    @Formula("(select count(*) > 0 from tceerrosimportacaosimam erro "
            + "where erro.idregistro = idtceatualizamonecred and erro.identificadorarquivo = 5)")
    private Boolean hasErros;
}
