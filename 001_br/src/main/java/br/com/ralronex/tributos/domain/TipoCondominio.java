/*
 * Gives the condominium kinds one-letter codes. Jackson writes them through getValue and reads
 * them back through fromValue, so the JSON carries "H", "V" or "O" rather than the constant name.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Tipo do condomínio.
 */
@Getter
public enum TipoCondominio implements EnumConverter<TipoCondominio, String> {
    HORIZONTAL("H", "Horizontal"),
    VERTICAL("V", "Vertical"),
    /**
     * OUTROS covers any condominium that is neither horizontal nor vertical; its code "O" differs
     * from the other two, as the lookup table requires.
     */
    OUTROS("O", "Outros");

    private static final EnumValues<TipoCondominio, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoCondominio.class);

    private final String codigo;
    private final String descricao;

    TipoCondominio(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoCondominio fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
