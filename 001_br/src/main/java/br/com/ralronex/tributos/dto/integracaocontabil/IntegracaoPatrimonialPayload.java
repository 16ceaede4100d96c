package br.com.ralronex.tributos.dto.integracaocontabil;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Event published to the accounting integration for a patrimonial integration: its id and
 * situation.
 */
@Data
@NoArgsConstructor
public class IntegracaoPatrimonialPayload {
    private Long id;
    private SituacaoIntegracaoContabil situacao;
}
