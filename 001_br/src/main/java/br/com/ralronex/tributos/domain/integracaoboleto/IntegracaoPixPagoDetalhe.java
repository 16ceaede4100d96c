package br.com.ralronex.tributos.domain.integracaoboleto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * One paid Pix of an import: its end-to-end id and txid (and whether the txid had to be looked up
 * by the end-to-end id), the boleto it paid and what happened to it.
 */
@Data
@EqualsAndHashCode(of = "id")
@ToString
@Entity
@Table(name = "tribintegracaopixpagodetalhe")
public class IntegracaoPixPagoDetalhe implements EloEntity<Long>, Serializable {

    @Id
    @EloSequence(sequenceName = "S05IDINTEGRACAOPIXPAGODETALHE")
    private Long id;

    @Column(length = 100)
    private String e2eid;

    @Column(length = 100)
    private String txid;

    private Boolean buscaPorE2E;

    private Long entidade;

    private Long exercicioboleto;

    /**
     * Number of the boleto (bloqueto) within entidade and exercicioboleto.
     */
    private Long boleto;

    @Column(length = 4000)
    private String observacao;

    @Column(columnDefinition = "text")
    private String mensagemErro;
}
