package br.com.ralronex.tributos.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Conversões e formatações de datas usadas pelo tributário. O formato ISO (yyyy-MM-dd) é o usado
 * nos filtros SQL e nos parâmetros gravados como texto; o brasileiro (dd/MM/yyyy) é o das mensagens.
 */
public final class DateUtils {

    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

    private static final DateTimeFormatter FORMATO_BRASILEIRO = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter FORMATO_BRASILEIRO_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    private DateUtils() {
    }

    public static LocalDate dateToLocalDate(Date date) {
        if (date == null) {
            return null;
        }
        // java.sql.Date does not support toInstant, so the millis are read directly.
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date localDateToDate(LocalDate date) {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date localDateTimeToDate(LocalDateTime dateTime) {
        return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * A data no formato yyyy-MM-dd.
     */
    public static String localDateToString(LocalDate date) {
        return date == null ? null : DATE_TIME_FORMATTER.format(date);
    }

    /**
     * Lê uma data no formato yyyy-MM-dd.
     */
    public static LocalDate stringToLocalDate(String date) {
        return date == null ? null : LocalDate.parse(date.trim(), DATE_TIME_FORMATTER);
    }

    /**
     * A data no formato dd/MM/yyyy.
     */
    public static String localDateToStringFormatoBrasileiro(LocalDate date) {
        return date == null ? null : FORMATO_BRASILEIRO.format(date);
    }

    /**
     * A data e a hora no formato dd/MM/yyyy HH:mm:ss.
     */
    public static String localDateTimeToStringFormatoBrasileiro(LocalDateTime dateTime) {
        return dateTime == null ? null : FORMATO_BRASILEIRO_HORA.format(dateTime);
    }

    /**
     * Dias corridos de dataInicial até dataFinal.
     */
    public static Long daysBetween(LocalDate dataInicial, LocalDate dataFinal) {
        return ChronoUnit.DAYS.between(dataInicial, dataFinal);
    }

    /**
     * Vencida é a data anterior a hoje; a que vence hoje ainda não está vencida.
     */
    public static boolean isVencido(LocalDate dataVencimento) {
        return dataVencimento != null && dataVencimento.isBefore(LocalDate.now());
    }
}
