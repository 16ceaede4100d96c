/*
 * Defines the debt filters for a notice, each a constant with a one-letter code that Jackson
 * writes through getValue and parses through fromValue, which looks the code up in the EnumUtils
 * table.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Filtro de débitos que define os sub-relatórios do comunicado.
 */
@Getter
public enum TipoFiltroNotificacaoComunicado implements EnumConverter<TipoFiltroNotificacaoComunicado, String> {
    /**
     * GERAL, code "G", is the broad filter; the other two narrow the notice to improvement
     * contributions ("C") or Super Simples debts ("S").
     */
    GERAL("G", "Geral"),
    CONTRIBUICAO_MELHORIA("C", "Contribuição de Melhoria"),
    SUPER_SIMPLES("S", "Super Simples");

    private static final EnumValues<TipoFiltroNotificacaoComunicado, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoFiltroNotificacaoComunicado.class);

    private final String codigo;
    private final String descricao;

    TipoFiltroNotificacaoComunicado(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoFiltroNotificacaoComunicado fromValue(final String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
