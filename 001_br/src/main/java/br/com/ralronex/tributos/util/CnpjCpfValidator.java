package br.com.ralronex.tributos.util;

/**
 * Confere os dígitos verificadores de CPF (11 dígitos) e CNPJ (14 dígitos). A pontuação é
 * ignorada.
 */
public final class CnpjCpfValidator {

    private static final int[] PESOS_CPF = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    private static final int[] PESOS_CNPJ = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    private CnpjCpfValidator() {
    }

    public static boolean isValidCnpjCpf(String cnpjCpf) {
        if (cnpjCpf == null) {
            return false;
        }
        String digitos = cnpjCpf.replaceAll("\\D", "");
        if (digitos.length() == 11) {
            return isValid(digitos, PESOS_CPF);
        }
        if (digitos.length() == 14) {
            return isValid(digitos, PESOS_CNPJ);
        }
        return false;
    }

    /**
     * Os dois últimos dígitos são os verificadores; números de um só dígito repetido
     * (000.000.000-00, 111...) não valem.
     */
    private static boolean isValid(String digitos, int[] pesos) {
        if (digitos.chars().distinct().count() == 1) {
            return false;
        }
        int tamanho = digitos.length();
        int primeiro = digitoVerificador(digitos.substring(0, tamanho - 2), pesos);
        int segundo = digitoVerificador(digitos.substring(0, tamanho - 2) + primeiro, pesos);
        return digitos.charAt(tamanho - 2) - '0' == primeiro && digitos.charAt(tamanho - 1) - '0' == segundo;
    }

    /**
     * Módulo 11 com os pesos alinhados à direita: resto menor que 2 dá 0, senão 11 - resto.
     */
    private static int digitoVerificador(String base, int[] pesos) {
        int soma = 0;
        int deslocamento = pesos.length - base.length();
        for (int i = 0; i < base.length(); i++) {
            soma += (base.charAt(i) - '0') * pesos[i + deslocamento];
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
