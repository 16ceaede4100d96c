/*
 * Stores OrigemEmissao as its code string: the enum's getValue is written, and fromValue rebuilds
 * the constant on load.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.OrigemEmissao;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava a origem de emissão do bloqueto pelo seu código ("A"/"W").
 */
@Converter
public class OrigemEmissaoConverter implements AttributeConverter<OrigemEmissao, String> {

    @Override
    public String convertToDatabaseColumn(OrigemEmissao attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public OrigemEmissao convertToEntityAttribute(String dbData) {
        // Null is checked before fromValue, so a row with no origin loads as a null attribute.
        return dbData == null ? null : OrigemEmissao.fromValue(dbData);
    }
}
