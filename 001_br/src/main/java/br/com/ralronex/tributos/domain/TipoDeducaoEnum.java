/*
 * Ties each deduction kind to a Long code and to the parcel event that records it, so a deduction
 * chosen by code leads directly to the event applied to the parcel. fromValue turns a code into
 * its constant through the EnumUtils table, and getEventoBaixa, generated by Lombok, supplies the
 * event.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Tipos de dedução (cancelamento) de débitos, com o evento que baixa a parcela deduzida. O código é o id do TipoDeducao.
 */
@Getter
public enum TipoDeducaoEnum implements EnumConverter<TipoDeducaoEnum, Long> {
    CANCELAMENTO(1L, "Cancelamento", TipoEventoSituacaoParcelaEnum.BAIXA_CANCELAMENTO),
    ISENCAO(2L, "Isenção", TipoEventoSituacaoParcelaEnum.BAIXA_ISENCAO),
    REMISSAO(3L, "Remissão", TipoEventoSituacaoParcelaEnum.BAIXA_REMISSAO),
    PRESCRICAO(4L, "Prescrição", TipoEventoSituacaoParcelaEnum.BAIXA_PRESCRICAO),
    ANISTIA(5L, "Anistia", TipoEventoSituacaoParcelaEnum.BAIXA_ANISTIA),
    /**
     * ESTORNO is the only kind whose event is not a BAIXA_ constant; it maps to ESTORNO_PAGAMENTO,
     * code 32, whose situation is ESTORNADO.
     */
    ESTORNO(6L, "Estorno", TipoEventoSituacaoParcelaEnum.ESTORNO_PAGAMENTO);

    private static final EnumValues<TipoDeducaoEnum, Long> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoDeducaoEnum.class);

    private final Long codigo;
    private final String descricao;
    /**
     * Set once per constant and non-null for all six; for example, ISENCAO (code 2) gives
     * BAIXA_ISENCAO (code 6).
     */
    private final TipoEventoSituacaoParcelaEnum eventoBaixa;

    TipoDeducaoEnum(final Long codigo, final String descricao, final TipoEventoSituacaoParcelaEnum eventoBaixa) {
        this.codigo = codigo;
        this.descricao = descricao;
        this.eventoBaixa = eventoBaixa;
    }

    @JsonCreator
    public static TipoDeducaoEnum fromValue(final Long codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public Long getValue() {
        return this.codigo;
    }
}
