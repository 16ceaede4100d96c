package br.com.ralronex.tributos.enums.manutencaobancariacef;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * TIPO of the PAGAMENTO block: which amounts the bank accepts for the title.
 */
@Getter
@AllArgsConstructor
public enum TipoPagamento {

    NAO_ACEITA_VALOR_DIVERGENTE("NAO_ACEITA_VALOR_DIVERGENTE");

    private final String value;
}
