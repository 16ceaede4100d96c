/*
 * Enumerates the data types a dynamic field can take, each with a display label used in Resposta's
 * validation messages.
 */
package br.com.ralronex.tributos.domain.camposdinamicos;

import br.com.ralronex.core.enumerable.EnumConverter;

import java.util.stream.Stream;

public enum TipoCampo implements EnumConverter<TipoCampo, String> {
    TEXTO("Texto"),
    INTEIRO("Inteiro"),
    DECIMAL("Decimal"),
    DATA("Data"),
    MULTIPLA_ESCOLHA("Múltipla Escolha");

    private final String descricao;

    TipoCampo(String descricao) {
        this.descricao = descricao;
    }

    /**
     * Looks up a constant by its name. An unknown or null value returns null.
     */
    public static TipoCampo fromValue(String value) {
        return Stream.of(values())
                     .filter(t -> t.getValue().equals(value))
                     .findFirst()
                     .orElse(null);
    }

    @Override
    public String getValue() {
        return name();
    }

    public String getDescricao() {
        return descricao;
    }
}
