/*
 * Maps a row of tribtipoprojeto: an id drawn from the s05cdstipoprojeto sequence, a description,
 * lazy links to a TipoTipoProjeto and a DocumentoTipo, and several flag and code columns, with
 * equality based only on the id.
 */
package br.com.ralronex.tributos.domain.projeto;

import br.com.ralronex.core.annotation.EloSequence;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.tributos.domain.DocumentoTipo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(of = "id")
@ToString(of = "id")
@Entity
@Table(name = "tribtipoprojeto")
public class TipoProjeto implements EloEntity<Long> {

    @Getter
    @Setter
	@Id
	@Column(name = "tipoprojeto")
	@EloSequence(sequenceName = "s05cdstipoprojeto")
	private Long id;

    @Getter
    @Setter
    private String descricao;

    /**
     * Both links are lazy, so reading them after the persistence session closes can fail; the
     * document-type join matches tipodocumento to the target's tipodocumento column.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tipotipoprojeto")
    private TipoTipoProjeto tipoTipoProjeto;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tipodocumento", referencedColumnName = "tipodocumento")
    private DocumentoTipo tipoDocumento;

    /**
     * These flags are Boolean wrappers, so each can be null and callers must handle null apart
     * from false.
     */
    @Getter
    @Setter
    private Boolean emiteDocumento;

    @Getter
    @Setter
    private Boolean projeto;

    @Getter
    @Setter
    private Boolean ativo;

    @Getter
    @Setter
    private Long assunto;

    @Getter
    @Setter
    private String complementoAssunto;

    @Getter
    @Setter
    private Long localDestino;

    @Getter
    @Setter
    private Long localOrigem;

    @Getter
    @Setter
    private Long prazoPagamento;

}
