/*
 * Enumerates where ISS is due, pairing each place with a one-letter code and a label. The code is
 * the only form seen in JSON and by the shared enum lookup.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Onde o ISS do serviço é devido.
 */
@Getter
public enum ServicoLocalPrestacao implements EnumConverter<ServicoLocalPrestacao, String> {
    ESTABELECIMENTO("E", "Estabelecimento do Prestador"),
    TOMADOR("T", "Local do Tomador"),
    LOCAL_PRESTACAO("P", "Local da Prestação");

    /**
     * Code-to-constant map filled once when the class loads, and fromValue reads only this map.
     */
    private static final EnumValues<ServicoLocalPrestacao, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(ServicoLocalPrestacao.class);

    private final String codigo;
    private final String descricao;

    ServicoLocalPrestacao(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static ServicoLocalPrestacao fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    /**
     * Jackson writes TOMADOR as "T", and fromValue turns "T" back into TOMADOR.
     */
    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
