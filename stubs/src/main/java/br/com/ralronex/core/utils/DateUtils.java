// Stands in for the maker's framework (br.com.ralronex.core): date helpers.
package br.com.ralronex.core.utils;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

public final class DateUtils {

    private static final DateTimeFormatter BR = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private DateUtils() {
    }

    /**
     * The first day of the month (1-12) of the year.
     */
    public static LocalDate firstDayOfMonth(int month, int year) {
        return YearMonth.of(year, month).atDay(1);
    }

    /**
     * The last day of the month (1-12) of the year, e.g. 29/02 in leap years.
     */
    public static LocalDate lastDayOfMonth(int month, int year) {
        return YearMonth.of(year, month).atEndOfMonth();
    }

    /**
     * The date as dd/MM/yyyy; null gives null.
     */
    public static String formatDateBr(LocalDate date) {
        return date == null ? null : date.format(BR);
    }
}
