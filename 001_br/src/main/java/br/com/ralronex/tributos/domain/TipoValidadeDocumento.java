/*
 * Lists how a document type's validity is set, each option held as a one-letter code; Jackson
 * emits it through getValue and resolves it through fromValue's map.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Como a validade de um tipo de documento é definida.
 */
@Getter
public enum TipoValidadeDocumento implements EnumConverter<TipoValidadeDocumento, String> {
    /**
     * Codes are letters taken from the labels (N, T, F), so F is POR_FINALIDADE and T is
     * POR_TIPO_DOCUMENTO; fromValue matches them exactly as stored.
     */
    NAO_POSSUI("N", "Não Possui"),
    POR_TIPO_DOCUMENTO("T", "Por Tipo Documento"),
    POR_FINALIDADE("F", "Por Finalidade");

    private static final EnumValues<TipoValidadeDocumento, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoValidadeDocumento.class);

    private final String codigo;
    private final String descricao;

    TipoValidadeDocumento(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoValidadeDocumento fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
