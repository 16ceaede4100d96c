package br.com.ralronex.tributos.enums.manutencaobancariacef;

import br.com.ralronex.core.exception.EloValidationException;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * codigo is the CNAB 240 protest code (1 protest, 3 do not protest); descricao is the ACAO the
 * bank's service takes in POS_VENCIMENTO.
 */
@Getter
@AllArgsConstructor
public enum AcaoPosVencimento {

    PROTESTAR(1L, "PROTESTAR"),
    DEVOLVER(3L, "DEVOLVER");

    private final Long codigo;
    private final String descricao;

    public static AcaoPosVencimento fromValue(final Long codigo) {
        return Arrays.stream(values())
                .filter(acao -> acao.codigo.equals(codigo))
                .findFirst()
                .orElseThrow(() -> new EloValidationException(String.format("Código de protesto %s não suportado pela CEF.", codigo)));
    }
}
