package br.com.ralronex.tributos.util;

/**
 * Os indicadores booleanos na forma "S"/"N" usada pelo banco e pelos serviços externos.
 */
public final class BooleanToStringUtils {

    private static final String SIM = "S";
    private static final String NAO = "N";

    private BooleanToStringUtils() {
    }

    /**
     * "S" para verdadeiro, "N" para falso; null para null.
     */
    public static String getBooleanAsString(Boolean value) {
        if (value == null) {
            return null;
        }
        return value ? SIM : NAO;
    }
}
