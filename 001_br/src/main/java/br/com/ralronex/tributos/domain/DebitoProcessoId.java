package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.annotation.EloSequence;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Chave do vínculo de um processo a um débito: a entidade e um número sequencial.
 */
@Embeddable
@Data
public class DebitoProcessoId implements Serializable {

    @NotNull(message = "Entidade é obrigatória na Debito Processo")
    private Long entidade;

    @EloSequence(sequenceName = "S05IDDEBITOPROCESSO")
    private Long idDebitoProcesso;

}
