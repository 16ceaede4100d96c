/*
 * Four ISS assessment periods, each carrying a one-letter code and a label. The code is what JSON
 * holds and what fromValue resolves.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Período de apuração do ISS de um serviço.
 */
@Getter
public enum ServicoPeriodo implements EnumConverter<ServicoPeriodo, String> {
    MENSAL("M", "Mensal"),
    TRIMESTRAL("T", "Trimestral"),
    SEMESTRAL("S", "Semestral"),
    ANUAL("A", "Anual");

    private static final EnumValues<ServicoPeriodo, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(ServicoPeriodo.class);

    /**
     * Keep codes distinct, because fromValue finds a constant by this value alone.
     */
    private final String codigo;
    private final String descricao;

    ServicoPeriodo(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * Jackson uses this when reading, so the string "S" becomes SEMESTRAL.
     */
    @JsonCreator
    public static ServicoPeriodo fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    /**
     * Also the value that EnumConverter callers receive.
     */
    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
