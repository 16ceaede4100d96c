package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Chave da observação de uma parcela: a chave da parcela e a sequência da observação nela.
 */
@Embeddable
@Data
public class DebitoParcelaObservacaoId implements Serializable {

    private Long entidade;

    private Long exercicio;

    private Long tipoCadastro;

    private Long cadastroGeral;

    @Column(name = "guiarecolhimento")
    private Long divida;

    private Long subDivida;

    private Long parcela;

    @NotNull(message = "Sequência é obrigatória na Debito Parcela Observação")
    private Long sequencia;

    /**
     * The key of a new observation of the parcela, numbered after its existing ones. The parcela's
     * id must be set.
     */
    public static DebitoParcelaObservacaoId create(DebitoParcela debitoParcela) {
        final DebitoParcelaId parcelaId = debitoParcela.getId();
        final DebitoParcelaObservacaoId id = new DebitoParcelaObservacaoId();
        id.setEntidade(parcelaId.getEntidade());
        id.setExercicio(parcelaId.getExercicio());
        id.setTipoCadastro(parcelaId.getTipoCadastro());
        id.setCadastroGeral(parcelaId.getCadastroGeral());
        id.setDivida(parcelaId.getDivida());
        id.setSubDivida(parcelaId.getSubDivida());
        id.setParcela(parcelaId.getParcela());
        id.setSequencia(debitoParcela.getNextSequenceObservacao());
        return id;
    }
}
