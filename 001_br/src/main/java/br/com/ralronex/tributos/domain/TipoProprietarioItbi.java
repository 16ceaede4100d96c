/*
 * Names the part a person plays in an ITBI transfer, each role stored and sent as a one-letter
 * code; Jackson emits the code through getValue and maps it back through fromValue.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Papel de uma pessoa na transmissão do ITBI.
 */
@Getter
public enum TipoProprietarioItbi implements EnumConverter<TipoProprietarioItbi, String> {
    COMPRADOR("C", "Comprador"),
    VENDEDOR("V", "Vendedor"),
    ANUENTE("A", "Anuente"),
    /**
     * The code here is P, not the initial of ATUAL, so fromValue("A") gives ANUENTE and
     * fromValue("P") gives ATUAL.
     */
    ATUAL("P", "Proprietário Atual");

    private static final EnumValues<TipoProprietarioItbi, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoProprietarioItbi.class);

    private final String codigo;
    private final String descricao;

    TipoProprietarioItbi(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoProprietarioItbi fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
