/*
 * Protest situations, each with a two-letter string value, an Integer codigo, a display descricao
 * and an optional descricaoCRA. Lookup by string goes through ENUM_VALUES, which Jackson also uses
 * through fromValue, while fromDescricaoCRA maps CRA text back to a constant.
 */
package br.com.ralronex.tributos.enums;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.enumerable.EnumValues;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.utils.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SituacaoProtesto implements EnumConverter<SituacaoProtesto, String> {

    AGUARDANDO_PROTOCOLIZACAO("AP", 0, "Aguardando Protocolização", "Aguardando protocolização"),
    GERADO("GE", 1, "Remessa Gerada", "Em processo de intimação"),
    /**
     * A null descricaoCRA means fromDescricaoCRA can never return this constant.
     */
    CANCELADO("CA", 2, "Cancelado", null),
    INCOMPLETO("IN", 3, "Incompleto", null),
    EM_CANCELAMENTO("EC", 4, "Em Cancelamento", null),
    EM_DESISTENCIA("ED", 5, "Em Desistencia", null),
    DESISTENCIA("DE", 6, "Desistencia", null),
    PAGO("PG", 7, "Pago", "Pago");

    /**
     * Built once at class initialization from all constants; fromValue depends on it.
     */
    public static final EnumValues<SituacaoProtesto, String> ENUM_VALUES = EnumUtils.getEnumValuesMap(SituacaoProtesto.class);

    private final String value;
    private final Integer codigo;
    private final String descricao;
    private final String descricaoCRA;

    /**
     * Returns an immutable list of three constants, so callers cannot add to it.
     */
    public static List<SituacaoProtesto> situacoesProtestado() {
        return List.of(GERADO, EM_CANCELAMENTO, EM_DESISTENCIA);
    }

    @JsonCreator
    public static SituacaoProtesto fromValue(final String codigo) {
        // The String parameter is resolved through ENUM_VALUES, not compared with the Integer
        // codigo field.
        return ENUM_VALUES.getEnum(codigo);
    }

    /**
     * Constants with a null descricaoCRA are skipped, so only AGUARDANDO_PROTOCOLIZACAO, GERADO
     * and PAGO can match. For example, "Pago" gives PAGO, while "Cancelado" or null throws
     * EloValidationException.
     */
    public static SituacaoProtesto fromDescricaoCRA(final String descricaoCRA) {
        return Arrays.stream(values()).filter(sp ->
                Objects.nonNull(sp.getDescricaoCRA()) && sp.getDescricaoCRA().equals(descricaoCRA)).findAny().orElseThrow(
                () -> new EloValidationException("Situacao do CRA não implementada: " + descricaoCRA)
        );
    }

    public String getDescricao() {
        return this.descricao;
    }
}
