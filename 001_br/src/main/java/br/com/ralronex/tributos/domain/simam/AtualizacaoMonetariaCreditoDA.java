package br.com.ralronex.tributos.domain.simam;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Formula;

/**
 * A monetary update (atualização monetária) of a debt in active debt (dívida ativa), as declared
 * to the TCE in the SIM-AM file AtualizacaoCreditoDA. idTipoAtualizacaoCredito holds the code
 * of TipoAtualizacaoCreditoSimAm. hasErros tells whether the last validation of the SIM-AM import rules found errors for
 * the record.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString
@Entity
@Table(name = "tceatualizamonecredda")
public class AtualizacaoMonetariaCreditoDA implements EloEntity<Long>, Serializable {

    @Id
    @Column(name = "idtceatualizamonecredda")
    @EloSequence(sequenceName = "S_TCEATUALIZAMONECREDDA")
    private Long id;

    private Long nrAtualizacao;

    private Long nrAnoAtualizacao;

    private Long nrDivida;

    private Long nrAnoDivida;

    private Long cdControleLeiAto;

    private Long idTipoAtualizacaoCredito;

    private LocalDate dtAtualizacao;

    private BigDecimal vlAtualizacao;


    @Formula("(select count(*) > 0 from tceerrosimportacaosimam erro "
            + "where erro.idregistro = idtceatualizamonecredda and erro.identificadorarquivo = 10)")
    private Boolean hasErros;
}
