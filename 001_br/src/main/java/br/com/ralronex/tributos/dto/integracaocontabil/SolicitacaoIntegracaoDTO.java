package br.com.ralronex.tributos.dto.integracaocontabil;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Request to send a lot to accounting: the kind of movement and the lot (entity, exercise,
 * number).
 */
@Data
public class SolicitacaoIntegracaoDTO {
    @NotNull
    private TipoMovimento tipo;
    @NotNull
    private Long entidade;
    @NotNull
    private Long exercicio;
    @NotNull
    private Long lote;
}
