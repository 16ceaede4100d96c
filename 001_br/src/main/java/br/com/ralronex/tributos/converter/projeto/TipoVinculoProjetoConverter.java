/*
 * Converts TipoVinculoProjeto to and from its code column through getValue and fromValue; it
 * applies only where an attribute declares it with @Convert, since autoApply is not set.
 */
package br.com.ralronex.tributos.converter.projeto;

import br.com.ralronex.tributos.domain.projeto.TipoVinculoProjeto;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Grava o tipo de vínculo do projeto pelo seu código ("P"/"O"/"C").
 */
@Converter
public class TipoVinculoProjetoConverter implements AttributeConverter<TipoVinculoProjeto, String> {

    @Override
    public String convertToDatabaseColumn(TipoVinculoProjeto attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public TipoVinculoProjeto convertToEntityAttribute(String dbData) {
        // A null column gives a null attribute without calling fromValue.
        return dbData == null ? null : TipoVinculoProjeto.fromValue(dbData);
    }
}
