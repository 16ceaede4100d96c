package br.com.ralronex.tributos.util;

/**
 * Auxiliares para valores Long que podem vir nulos do banco ou dos parâmetros.
 */
public final class LongUtils {

    private LongUtils() {
    }

    public static boolean isNullOrZero(Long value) {
        return value == null || value == 0L;
    }

    /**
     * O valor seguinte ao informado; um valor nulo (nenhum registro ainda) dá 1.
     */
    public static Long incrementAndGet(Long value) {
        return (value == null ? 0L : value) + 1L;
    }
}
