package br.com.ralronex.tributos.domain.parcelamento;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of instalment agreement: a first agreement of open debts or a new agreement of the debts of
 * earlier ones. The one-letter code is what is stored and sent to the remote service.
 */
public enum TipoParcelamento implements EnumConverter<TipoParcelamento, String> {

    PARCELAMENTO("P", "Parcelamento"),
    REPARCELAMENTO("R", "Reparcelamento");

    private final String codigo;
    private final String descricao;

    TipoParcelamento(String codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public static final EnumValues<TipoParcelamento, String> ENUM_VALUES =
            EnumUtils.getEnumValuesMap(TipoParcelamento.class);

    @JsonCreator
    public static TipoParcelamento fromValue(String codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @Override
    @JsonValue
    public String getValue() {
        return codigo;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }
}
