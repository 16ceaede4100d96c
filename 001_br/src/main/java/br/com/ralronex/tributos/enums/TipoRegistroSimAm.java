package br.com.ralronex.tributos.enums;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The SIM-AM file (table) a record or an import error belongs to; the code picks the maintenance
 * service of that file.
 */
public enum TipoRegistroSimAm implements EnumConverter<TipoRegistroSimAm, Long> {

    LANCAMENTO_CREDITO(1L),
    ESTORNO_LANCAMENTO_CREDITO(2L),
    ARRECADACAO_CREDITO(3L),
    ARRECADACAO_TIPO_CREDITO(4L),
    ATUALIZACAO_MONETARIA_CREDITO(5L),
    ESTORNO_ATUALIZACAO_MONETARIA_CREDITO(6L),
    DEDUCAO_CREDITO(7L),
    ESTORNO_DEDUCAO_CREDITO(8L),
    INSCRICAO_DIVIDA_ATIVA(9L),
    ATUALIZACAO_MONETARIA_CREDITO_DIVIDA_ATIVA(10L),
    DEDUCAO_CREDITO_DIVIDA_ATIVA(11L);

    private static final EnumValues<TipoRegistroSimAm, Long> VALUES = EnumUtils.getEnumValuesMap(TipoRegistroSimAm.class);

    private final Long codigo;

    TipoRegistroSimAm(Long codigo) {
        this.codigo = codigo;
    }

    @Override
    @JsonValue
    public Long getValue() {
        return codigo;
    }

    /**
     * Null for a null code; an unknown code throws.
     */
    @JsonCreator
    public static TipoRegistroSimAm getByCodigo(Long codigo) {
        return VALUES.getEnum(codigo);
    }
}
