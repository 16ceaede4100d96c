/*
 * Persists SituacaoCondominio as the code text returned by getValue and rebuilds it with fromValue
 * when reading.
 */
package br.com.ralronex.tributos.converter;

import br.com.ralronex.tributos.domain.SituacaoCondominio;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava a situação do condomínio pelo seu código ("N"/"D").
 */
@Converter
public class SituacaoCondominioConverter implements AttributeConverter<SituacaoCondominio, String> {

    @Override
    public String convertToDatabaseColumn(SituacaoCondominio attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public SituacaoCondominio convertToEntityAttribute(String dbData) {
        // Null is passed through in either direction without calling the enum.
        return dbData == null ? null : SituacaoCondominio.fromValue(dbData);
    }
}
