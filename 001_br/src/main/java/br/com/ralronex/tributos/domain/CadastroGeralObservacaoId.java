package br.com.ralronex.tributos.domain;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Chave da observação de um cadastro: o cadastro (tipo e código) e a sequência da observação.
 */
@Embeddable
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CadastroGeralObservacaoId implements Serializable {

    private Long tipoCadastro;

    private Long cadastroGeral;

    @NotNull(message = "Sequência é obrigatória na observação")
    private Long sequencia;

}
