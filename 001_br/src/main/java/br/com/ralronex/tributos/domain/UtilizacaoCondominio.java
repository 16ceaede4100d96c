/*
 * Lists a condominium's main use, each held as a one-letter code; Jackson writes the code through
 * getValue and reads it back through fromValue's lookup.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Utilização predominante do condomínio.
 */
@Getter
public enum UtilizacaoCondominio implements EnumConverter<UtilizacaoCondominio, String> {
    RESIDENCIAL("R", "Residencial"),
    COMERCIAL("C", "Comercial"),
    MISTO("M", "Misto"),
    INDUSTRIAL("I", "Industrial"),
    /**
     * OUTROS uses O here while OUTROS in TipoOrigemInscricao uses 9, so codes of same-named
     * constants are not interchangeable across enums.
     */
    OUTROS("O", "Outros");

    private static final EnumValues<UtilizacaoCondominio, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(UtilizacaoCondominio.class);

    private final String codigo;
    private final String descricao;

    UtilizacaoCondominio(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static UtilizacaoCondominio fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
