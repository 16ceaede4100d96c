package br.com.ralronex.tributos.calculo.repository;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Column reads for the calculation row mappers that keep SQL NULL as null, where the plain
 * ResultSet getters would give 0 or false.
 */
public final class RowMapperUtils {

    private RowMapperUtils() {
    }

    /**
     * One ResultSet getter by column label, such as ResultSet::getLong.
     */
    @FunctionalInterface
    public interface ColumnGetter<T> {
        T get(ResultSet rs, String column) throws SQLException;
    }

    /**
     * Value of the column, or null when it is SQL NULL.
     */
    public static <T> T getvalue(ResultSet rs, String column, ColumnGetter<T> getter) throws SQLException {
        T value = getter.get(rs, column);
        return rs.wasNull() ? null : value;
    }
}
