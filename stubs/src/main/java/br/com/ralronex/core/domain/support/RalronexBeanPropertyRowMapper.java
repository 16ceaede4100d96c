// Stands in for the maker's framework (br.com.ralronex.core): maps result set columns onto bean properties.
package br.com.ralronex.core.domain.support;

import br.com.ralronex.core.enumerable.EnumConverter;

import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

/**
 * A BeanPropertyRowMapper (columns matched to properties by name, underscores and case ignored)
 * that also reads coded enums (by their getValue code, else by name) and "S"/"N" flags into
 * Boolean properties; a NULL column leaves a primitive property at its default.
 */
public class RalronexBeanPropertyRowMapper<T> extends BeanPropertyRowMapper<T> {

    public RalronexBeanPropertyRowMapper(Class<T> mappedClass) {
        super(mappedClass);
        setPrimitivesDefaultedForNullValue(true);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Object getColumnValue(ResultSet rs, int index, PropertyDescriptor pd) throws SQLException {
        Class<?> type = pd.getPropertyType();
        if (type.isEnum()) {
            Object value = rs.getObject(index);
            if (value == null) {
                return null;
            }
            String text = String.valueOf(value).trim();
            for (Object constant : type.getEnumConstants()) {
                if (constant instanceof EnumConverter && sameCode(((EnumConverter) constant).getValue(), value, text)) {
                    return constant;
                }
            }
            for (Object constant : type.getEnumConstants()) {
                if (((Enum) constant).name().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
            return null;
        }
        if (type == Boolean.class || type == boolean.class) {
            Object value = rs.getObject(index);
            if (value == null || value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String text = String.valueOf(value).trim();
            return "S".equalsIgnoreCase(text) || "T".equalsIgnoreCase(text) || "TRUE".equalsIgnoreCase(text)
                    || "1".equals(text) || "Y".equalsIgnoreCase(text);
        }
        return super.getColumnValue(rs, index, pd);
    }

    private static boolean sameCode(Object code, Object value, String text) {
        if (code == null) {
            return false;
        }
        if (code instanceof Number && value instanceof Number) {
            return ((Number) code).longValue() == ((Number) value).longValue();
        }
        return String.valueOf(code).equalsIgnoreCase(text);
    }
}
