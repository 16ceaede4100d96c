package br.com.ralronex.tributos.dto.integracaocontabil;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Event published to the accounting integration for a payment lot: its id and situation.
 */
@Data
@NoArgsConstructor
public class IntegracaoContabilPayload {
    private Long id;
    private SituacaoIntegracaoContabil situacao;
}
