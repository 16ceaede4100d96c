/*
 * Stores one dated text note attached to a DebitoParcela and keyed by that installment's key
 * fields plus a sequence. The from factory builds a note that already has a key, sets today as its
 * inclusion date and links it to the installment. When the installment later runs
 * setObservacoesId, a note with a key keeps its sequence and only has the installment's key fields
 * copied in again.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.hibernate.validator.constraints.Length;

import static br.com.ralronex.tributos.domain.DebitoParcelaObservacaoId.create;
import static java.time.LocalDate.now;

/**
 * Equality uses only id, so notes added before they have a key compare equal to each other.
 */
@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "tribdebitoparcelaobservacao")
@NoArgsConstructor
public class DebitoParcelaObservacao implements EloEntity<DebitoParcelaObservacaoId>, Serializable {

    @EmbeddedId
    private DebitoParcelaObservacaoId id;

    /**
     * Limited to 2000 characters by bean validation; nothing in this class trims or checks it.
     */
    @Length(max = 2000, message = "Tamanho máximo da observação é de 2000 na Debito Parcela Observação")
    private String observacao;

    private LocalDate dataInclusao;

    private String usuario;

    /**
     * The parent link shares its key columns with id through MapsId, so the parent's key fields
     * and this key must agree when the note is saved.
     */
    @MetaModelIgnore
    @JsonIgnore
    @MapsId("entidade,exercicio,divida,tipocadastro,cadastrogeral,subdivida,parcela")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "entidade", referencedColumnName = "entidade"),
            @JoinColumn(name = "exercicio", referencedColumnName = "exercicio"),
            @JoinColumn(name = "tipocadastro", referencedColumnName = "tipoCadastro"),
            @JoinColumn(name = "cadastroGeral", referencedColumnName = "cadastroGeral"),
            @JoinColumn(name = "guiarecolhimento", referencedColumnName = "guiarecolhimento"),
            @JoinColumn(name = "subdivida", referencedColumnName = "subdivida"),
            @JoinColumn(name = "parcela", referencedColumnName = "parcela")
    })
    private DebitoParcela debitoParcela;

    /**
     * The key comes from DebitoParcelaObservacaoId.create for this installment, so
     * setObservacoesId will not assign it a new sequence later; the date is the system's current
     * day when this runs.
     */
    public static DebitoParcelaObservacao from(DebitoParcela debitoParcela, String observacao, String usuario) {
        var debitoParcelaObservacao = new DebitoParcelaObservacao();

        debitoParcelaObservacao.setId(create(debitoParcela));
        debitoParcelaObservacao.setObservacao(observacao);
        debitoParcelaObservacao.setUsuario(usuario);
        debitoParcelaObservacao.setDataInclusao(now());
        debitoParcelaObservacao.setDebitoParcela(debitoParcela);

        return debitoParcelaObservacao;
    }
}
