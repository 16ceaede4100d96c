/*
 * Enumerates the register kinds by the numeric code kept in the tipocadastro column, which is also
 * the JSON value. fromValue resolves a Long through the EnumUtils table. The is… helpers and
 * permiteEmissaoDebitoISS let callers test a kind without comparing codes themselves.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Tipos de cadastro geral. O código é o gravado na coluna tipocadastro (1 imobiliário, 2 mobiliário, 3 rural, 4 cemitério, 9 avulso).
 */
@Getter
public enum TipoCadastro implements EnumConverter<TipoCadastro, Long> {
    IMOBILIARIO(1L, "Imobiliário"),
    MOBILIARIO(2L, "Mobiliário"),
    RURAL(3L, "Rural"),
    CEMITERIO(4L, "Cemitério"),
    /**
     * Codes jump from 4 to 9, so they are not ordinals: code 9 is AVULSO, and the values 5 to 8
     * match no constant.
     */
    AVULSO(9L, "Avulso");

    private static final EnumValues<TipoCadastro, Long> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoCadastro.class);

    private final Long codigo;
    private final String descricao;

    TipoCadastro(final Long codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static TipoCadastro fromValue(final Long codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public Long getValue() {
        return this.codigo;
    }

    /**
     * Each helper checks for exactly one constant. CEMITERIO has no helper, so callers must
     * compare against it directly.
     */
    public boolean isImobiliario() {
        return IMOBILIARIO.equals(this);
    }

    public boolean isMobiliario() {
        return MOBILIARIO.equals(this);
    }

    public boolean isAvulso() {
        return AVULSO.equals(this);
    }

    public boolean isRural() {
        return RURAL.equals(this);
    }

    /**
     * Débitos de ISS são lançados para cadastros mobiliários e avulsos.
     */
    public Boolean permiteEmissaoDebitoISS() {
        // Only MOBILIARIO and AVULSO give true; IMOBILIARIO, RURAL and CEMITERIO give false. The
        // result is boxed but never null.
        return MOBILIARIO.equals(this) || AVULSO.equals(this);
    }
}
