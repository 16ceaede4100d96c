/*
 * Splits properties into built and land-only, coded "P" and "T". Jackson writes the code via
 * getValue and reads it back via fromValue, which delegates to the EnumUtils table built when the
 * class loads.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Tipo do imóvel: predial (com edificação) ou territorial.
 */
@Getter
public enum TipoImovel implements EnumConverter<TipoImovel, String> {
    PREDIAL("P", "Predial"),
    TERRITORIAL("T", "Territorial");

    /**
     * Static final, so the table exists before fromValue can be called and is shared by all calls.
     */
    private static final EnumValues<TipoImovel, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoImovel.class);

    private final String codigo;
    private final String descricao;

    TipoImovel(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoImovel fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
