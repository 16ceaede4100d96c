// Stands in for the maker's framework (br.com.ralronex.core): turns RSQL argument text into typed values.
package br.com.ralronex.core.rsql;

import br.com.ralronex.core.enumerable.EnumConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.regex.Pattern;

import org.springframework.core.convert.support.DefaultConversionService;

final class RsqlValues {

    private static final DateTimeFormatter BR_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final Pattern INTEGER = Pattern.compile("-?\\d{1,18}");
    private static final Pattern DECIMAL = Pattern.compile("-?\\d+\\.\\d+");

    private RsqlValues() {
    }

    /**
     * The argument as a value of the type; "null" (any case) is null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(String text, Class<?> type) {
        if (text == null || "null".equalsIgnoreCase(text)) {
            return null;
        }
        if (type == null || type == Object.class) {
            return guess(text);
        }
        if (type == String.class) {
            return text;
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text.trim());
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text.trim());
        }
        if (type == Short.class || type == short.class) {
            return Short.valueOf(text.trim());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text.trim());
        }
        if (type == BigInteger.class) {
            return new BigInteger(text.trim());
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(text.trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            String t = text.trim();
            return "true".equalsIgnoreCase(t) || "S".equalsIgnoreCase(t) || "1".equals(t);
        }
        if (type == LocalDate.class) {
            return toLocalDate(text.trim());
        }
        if (type == LocalDateTime.class) {
            return toLocalDateTime(text.trim());
        }
        if (Date.class.isAssignableFrom(type)) {
            Date d = Date.from(toLocalDateTime(text.trim()).atZone(ZoneId.systemDefault()).toInstant());
            return type == java.sql.Timestamp.class ? new java.sql.Timestamp(d.getTime())
                    : type == java.sql.Date.class ? new java.sql.Date(d.getTime()) : d;
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (constant instanceof EnumConverter
                        && String.valueOf(((EnumConverter) constant).getValue()).equalsIgnoreCase(text)) {
                    return constant;
                }
            }
            for (Object constant : type.getEnumConstants()) {
                if (((Enum) constant).name().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException(String.format("Valor '%s' inválido para %s.", text, type.getSimpleName()));
        }
        return DefaultConversionService.getSharedInstance().convert(text, type);
    }

    /**
     * A value for a column whose type is not known: whole number, decimal, true/false or text.
     */
    static Object guess(String text) {
        if (INTEGER.matcher(text).matches()) {
            return Long.valueOf(text);
        }
        if (DECIMAL.matcher(text).matches()) {
            return new BigDecimal(text);
        }
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    private static LocalDate toLocalDate(String text) {
        if (text.contains("/")) {
            return LocalDate.parse(text, BR_DATE);
        }
        if (text.length() > 10) {
            return toLocalDateTime(text).toLocalDate();
        }
        return LocalDate.parse(text);
    }

    private static LocalDateTime toLocalDateTime(String text) {
        if (text.length() <= 10) {
            return LocalDateTime.of(toLocalDate(text), LocalTime.MIDNIGHT);
        }
        return LocalDateTime.parse(text.replace(' ', 'T'), DateTimeFormatter.ISO_DATE_TIME);
    }
}
