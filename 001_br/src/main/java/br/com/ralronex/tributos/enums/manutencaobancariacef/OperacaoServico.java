package br.com.ralronex.tributos.enums.manutencaobancariacef;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Operation named in OPERACAO of the bus header.
 */
@Getter
@AllArgsConstructor
public enum OperacaoServico {

    INCLUI_BOLETO("INCLUI_BOLETO");

    private final String value;
}
