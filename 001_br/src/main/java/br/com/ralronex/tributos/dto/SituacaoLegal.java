package br.com.ralronex.tributos.dto;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.exception.RecordNotFoundException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.stream.Stream;

/**
 * Situação legal da parcela. O código é o número gravado em tribdebitoparcela.situacaolegal
 * (0 no exercício, 1 dívida ativa, 2 juízo); a ordem das constantes segue esse código, pois as
 * entidades persistem o enum pelo ordinal.
 */
public enum SituacaoLegal implements EnumConverter<SituacaoLegal, Integer> {
    NO_EXERCICIO(0, "No Exercício"),
    DIVIDA_ATIVA(1, "Dívida Ativa"),
    JUIZO(2, "Juízo");

    private final Integer codigo;
    private final String descricao;

    SituacaoLegal(final Integer codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    @JsonCreator
    public static SituacaoLegal fromValue(final Integer codigo) {
        return Stream.of(values())
                .filter(situacao -> situacao.codigo.equals(codigo))
                .findFirst()
                .orElseThrow(() -> new RecordNotFoundException(String.format("A situação legal '%s' não existe.", codigo)));
    }

    @JsonValue
    @Override
    public Integer getValue() {
        return codigo;
    }

    public Integer getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public Boolean isDividaAtivaOrJuizo() {
        return DIVIDA_ATIVA.equals(this) || JUIZO.equals(this);
    }
}
