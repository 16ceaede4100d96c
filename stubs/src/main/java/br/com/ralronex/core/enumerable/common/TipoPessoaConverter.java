// Stands in for the maker's framework (br.com.ralronex.core): stores TipoPessoa as its code "F"/"J".
package br.com.ralronex.core.enumerable.common;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter(autoApply = true)
public class TipoPessoaConverter implements AttributeConverter<TipoPessoa, String> {

    @Override
    public String convertToDatabaseColumn(TipoPessoa attribute) {
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public TipoPessoa convertToEntityAttribute(String dbData) {
        return TipoPessoa.fromString(dbData);
    }
}
