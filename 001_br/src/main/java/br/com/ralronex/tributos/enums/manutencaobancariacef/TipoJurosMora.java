package br.com.ralronex.tributos.enums.manutencaobancariacef;

import br.com.ralronex.core.exception.EloValidationException;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * codigo is the CNAB 240 interest code (1 value per day, 2 monthly rate, 3 exempt); descricao is
 * the TIPO the bank's service takes in JUROS_MORA.
 */
@Getter
@AllArgsConstructor
public enum TipoJurosMora {

    VALOR_POR_DIA(1L, "VALOR_POR_DIA"),
    TAXA_MENSAL(2L, "TAXA_MENSAL"),
    ISENTO(3L, "ISENTO");

    private final Long codigo;
    private final String descricao;

    public static TipoJurosMora fromValue(final Long codigo) {
        return Arrays.stream(values())
                .filter(tipo -> tipo.codigo.equals(codigo))
                .findFirst()
                .orElseThrow(() -> new EloValidationException(String.format("Código de juros %s não suportado pela CEF.", codigo)));
    }
}
