/*
 * Classifies a lot by its position in the block, each constant bound to a one-letter code used as
 * its JSON value and as the key that fromValue resolves through the EnumUtils table.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Posição do lote na quadra.
 */
@Getter
public enum TipoLote implements EnumConverter<TipoLote, String> {
    MEIO_QUADRA("M", "Meio de Quadra"),
    ESQUINA("E", "Esquina"),
    /**
     * ENCRAVADO takes "N" because "E" belongs to ESQUINA, so codes do not always match the first
     * letter of the name.
     */
    ENCRAVADO("N", "Encravado"),
    GLEBA("G", "Gleba");

    private static final EnumValues<TipoLote, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoLote.class);

    private final String codigo;
    private final String descricao;

    TipoLote(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoLote fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
