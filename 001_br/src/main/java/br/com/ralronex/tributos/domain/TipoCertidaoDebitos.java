/*
 * Defines the three outcomes of a debt certificate. Each has a one-letter code used as its JSON
 * form, a display name, and the sentence describing the debt situation it certifies. fromValue
 * does its own linear search over values() instead of using an EnumUtils table.
 */
package br.com.ralronex.tributos.domain;

import br.com.ralronex.core.enumerable.EnumConverter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.stream.Stream;

import lombok.Getter;

/**
 * Tipo da certidão de débitos, gravado no subtipo do documento.
 */
@Getter
public enum TipoCertidaoDebitos implements EnumConverter<TipoCertidaoDebitos, String> {
    NEGATIVA("N", "Negativa", "Não constam débitos"),
    POSITIVA("P", "Positiva", "Constam débitos"),
    POSITIVA_EFEITO_NEGATIVA("E", "Positiva com Efeito de Negativa", "Constam débitos com exigibilidade suspensa");

    private final String codigo;
    private final String descricao;
    /**
     * Per-constant text; for example, POSITIVA_EFEITO_NEGATIVA carries the sentence about debts
     * with suspended collectibility, and Lombok exposes it as getSituacaoDebito.
     */
    private final String situacaoDebito;

    TipoCertidaoDebitos(final String codigo, final String descricao, final String situacaoDebito) {
        this.codigo = codigo;
        this.descricao = descricao;
        this.situacaoDebito = situacaoDebito;
    }

    /**
     * An unknown or null code gives null.
     */
    @JsonCreator
    public static TipoCertidaoDebitos fromValue(final String codigo) {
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
