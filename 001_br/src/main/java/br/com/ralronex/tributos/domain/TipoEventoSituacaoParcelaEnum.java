/*
 * Lists the events that change a parcel's status, each with a Long code and the
 * TipoSituacaoParcela it leads to. Jackson reads and writes the code through fromValue and
 * getValue. TipoDeducaoEnum points at several of these constants as the event that settles a
 * deducted parcel, and getTipoSituacaoParcela, generated by Lombok, gives the status a parcel
 * takes after the event.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Eventos que mudam a situação de uma parcela. O código é o da situação a que o evento leva (ver TipoSituacaoParcela), de modo que a situação anterior de uma parcela identifica o evento que a restaura.
 */
@Getter
public enum TipoEventoSituacaoParcelaEnum implements EnumConverter<TipoEventoSituacaoParcelaEnum, Long> {
    /**
     * Codes are sparse (1, 2, 4, 6, 7, 8, 16, 22, 27, 32, 35, 36, 101), so they cannot be treated
     * as ordinals or as a contiguous range.
     */
    INSCRICAO(1L, "Inscrição", TipoSituacaoParcela.ABERTO),
    PAGAMENTO(2L, "Pagamento", TipoSituacaoParcela.PAGO),
    BAIXA_PRESCRICAO(4L, "Baixa por Prescrição", TipoSituacaoParcela.PRESCRITO),
    BAIXA_ISENCAO(6L, "Baixa por Isenção", TipoSituacaoParcela.ISENTO),
    BAIXA_CANCELAMENTO(7L, "Baixa por Cancelamento", TipoSituacaoParcela.CANCELADO),
    BAIXA_REMISSAO(8L, "Baixa por Remissão", TipoSituacaoParcela.REMIDO),
    BAIXA_ANISTIA(16L, "Baixa por Anistia", TipoSituacaoParcela.ANISTIADO),
    RECURSO_ADMINISTRATIVO(22L, "Recurso Administrativo", TipoSituacaoParcela.RECURSO_ADMINISTRATIVO),
    BAIXA_INSCRICAO_DIVIDA_ATIVA(27L, "Baixa por Inscrição em Dívida Ativa", TipoSituacaoParcela.INSCRITO_DIVIDA_ATIVA),
    ESTORNO_PAGAMENTO(32L, "Estorno de Pagamento", TipoSituacaoParcela.ESTORNADO),
    PAGO_POR_PAGAMENTO_NEGOCIADO(35L, "Pago por Pagamento Negociado", TipoSituacaoParcela.PAGO_POR_PAGAMENTO_NEGOCIADO),
    PAGO_POR_PIX(36L, "Pago via WebHook Pix", TipoSituacaoParcela.PAGO_POR_PIX),
    /**
     * Leads back to ABERTO, the same status INSCRICAO leads to, so two events share one target
     * status and going from ABERTO to an event has two candidates.
     */
    ESTORNO_BAIXA_INSCRICAO_DIVIDA_ATIVA(101L, "Estorno da Baixa por Inscrição em Dívida Ativa", TipoSituacaoParcela.ABERTO);

    private static final EnumValues<TipoEventoSituacaoParcelaEnum, Long> ENUM_VALUES = EnumUtils.getEnumValuesMap(TipoEventoSituacaoParcelaEnum.class);

    private final Long codigo;
    private final String descricao;
    /**
     * Target status of the event; PAGO_POR_PIX, for example, leads to the status PAGO_POR_PIX, not
     * to PAGO.
     */
    private final TipoSituacaoParcela tipoSituacaoParcela;

    TipoEventoSituacaoParcelaEnum(final Long codigo, final String descricao, final TipoSituacaoParcela tipoSituacaoParcela) {
        this.codigo = codigo;
        this.descricao = descricao;
        this.tipoSituacaoParcela = tipoSituacaoParcela;
    }

    @JsonCreator
    public static TipoEventoSituacaoParcelaEnum fromValue(final Long codigo) {
        return ENUM_VALUES.getEnum(codigo);
    }

    @JsonValue
    @Override
    public Long getValue() {
        return this.codigo;
    }
}
