// Stands in for the maker's framework (br.com.ralronex.core): natural (F) or legal (J) person.
package br.com.ralronex.core.enumerable.common;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.exception.RecordNotFoundException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.stream.Stream;

public enum TipoPessoa implements EnumConverter<TipoPessoa, String> {
    FISICA("F", "Física"),
    JURIDICA("J", "Jurídica");

    private final String codigo;
    private final String descricao;

    TipoPessoa(String codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    @JsonValue
    @Override
    public String getValue() {
        return codigo;
    }

    /**
     * Reads the code ("F"/"J") or the constant name; a blank text is null.
     */
    @JsonCreator
    public static TipoPessoa fromString(String valor) {
        if (valor == null || valor.isBlank()) {
            return null;
        }
        String v = valor.trim();
        return Stream.of(values())
                .filter(t -> t.codigo.equalsIgnoreCase(v) || t.name().equalsIgnoreCase(v))
                .findFirst()
                .orElseThrow(() -> new RecordNotFoundException(String.format("O tipo de pessoa '%s' não existe.", valor)));
    }
}
