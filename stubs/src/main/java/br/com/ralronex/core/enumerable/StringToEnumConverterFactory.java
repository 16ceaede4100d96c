// Stands in for the maker's framework (br.com.ralronex.core): reads request values of EnumConverter enums by their code.
package br.com.ralronex.core.enumerable;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalConverter;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.ConverterFactory;

/**
 * A request parameter or path variable of an EnumConverter enum is its code (tipoCadastro=1 is
 * IMOBILIARIO), or else the constant name, either ignoring case; a blank text is null. Other enums
 * are left to Spring's own name conversion.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class StringToEnumConverterFactory implements ConverterFactory<String, Enum>, ConditionalConverter {

    @Override
    public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
        return EnumConverter.class.isAssignableFrom(targetType.getType());
    }

    @Override
    public <T extends Enum> Converter<String, T> getConverter(Class<T> targetType) {
        Class<?> enumType = targetType;
        while (enumType != null && !enumType.isEnum()) {
            enumType = enumType.getSuperclass();
        }
        Class<T> type = (Class<T>) enumType;
        return source -> fromText(type, source);
    }

    private static <T extends Enum> T fromText(Class<T> type, String source) {
        String text = source.trim();
        if (text.isEmpty()) {
            return null;
        }
        for (T constant : type.getEnumConstants()) {
            if (String.valueOf(((EnumConverter) constant).getValue()).equalsIgnoreCase(text)) {
                return constant;
            }
        }
        for (T constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(text)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(String.format("O valor '%s' não existe em %s.", source, type.getSimpleName()));
    }
}
