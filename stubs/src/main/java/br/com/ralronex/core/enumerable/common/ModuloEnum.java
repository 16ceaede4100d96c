// Stands in for the maker's framework (br.com.ralronex.core): the system modules and their codes.
package br.com.ralronex.core.enumerable.common;

import br.com.ralronex.core.enumerable.EnumConverter;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The code is the "modulo" column of parameters and reports: "05" for the tax module (the
 * S05... sequences and the '05' report joins), "26" for Mais ISS (the s26... sequence).
 */
public enum ModuloEnum implements EnumConverter<ModuloEnum, String> {
    MODULO_TRIBUTARIO("05"),
    MODULO_MAIS_ISS("26");

    private final String codigo;

    ModuloEnum(String codigo) {
        this.codigo = codigo;
    }

    @JsonValue
    @Override
    public String getValue() {
        return codigo;
    }
}
