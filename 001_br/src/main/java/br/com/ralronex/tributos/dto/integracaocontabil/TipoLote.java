/*
 * Lists the batch kinds, manual or bank, each with a code and a readable description. Jackson
 * writes the code through getValue and reads it back through fromValue.
 */
package br.com.ralronex.tributos.dto.integracaocontabil;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum TipoLote implements EnumConverter<TipoLote, String> {

    MANUAL("MANUAL", "Manual"),
    BANCARIO("BANCARIO", "Bancário");

    private final String codigo;

    private final String descricao;

    /**
     * Built from this enum's constants when the class loads, before fromValue can run; fromValue
     * only delegates to it.
     */
    public static final EnumValues<TipoLote, String> ENUM_VALUES = EnumUtils
            .getEnumValuesMap(TipoLote.class);

    TipoLote(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoLote fromValue(final String indice) {
        return ENUM_VALUES.getEnum(indice);
    }

    @Override
    @JsonValue
    public String getValue() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }
}
