/*
 * Names the two kinds of location permit, with one-letter codes used as their JSON form. Unlike
 * the enums backed by EnumUtils, fromValue scans values() itself and compares each constant's code
 * with the given one.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.stream.Stream;

import lombok.Getter;

/**
 * Tipo do alvará de localização, gravado no subtipo do documento.
 */
@Getter
public enum TipoAlvaraLocalizacao implements EnumConverter<TipoAlvaraLocalizacao, String> {
    DEFINITIVO("D", "Definitivo"),
    PROVISORIO("P", "Provisório");

    private final String codigo;
    private final String descricao;

    TipoAlvaraLocalizacao(final String codigo, final String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    /**
     * An unknown or null code gives null.
     */
    @JsonCreator
    public static TipoAlvaraLocalizacao fromValue(final String codigo) {
        // equals is called on the constant's code, never on the argument, so a null argument
        // simply matches nothing. The first match wins: "P" gives PROVISORIO.
        return Stream.of(values())
            .filter(tipo -> tipo.codigo.equals(codigo))
            .findFirst()
            .orElse(null);
    }

    @JsonValue
    @Override
    public String getValue() {
        return this.codigo;
    }
}
