/*
 * JPA converter between TipoRelatorio and its stored one-letter code. It is auto-applied and is
 * also named explicitly on RelatorioPK's field.
 */
package br.com.ralronex.tributos.domain.relatorio;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores TipoRelatorio as its one-letter code ("S"/"U").
 */
@Converter(autoApply = true)
public class TipoRelatorioConverter implements AttributeConverter<TipoRelatorio, String> {

	@Override
	public String convertToDatabaseColumn(TipoRelatorio attribute) {
		return attribute == null ? null : attribute.getValue();
	}

	@Override
	public TipoRelatorio convertToEntityAttribute(String dbData) {
		// Null maps to null in both directions; any other string goes through
		// TipoRelatorio.fromValue.
		return dbData == null ? null : TipoRelatorio.fromValue(dbData);
	}
}
