package br.com.ralronex.tributos.util;

/**
 * Oculta parte do CPF/CNPJ mostrado fora da área restrita (portal do contribuinte).
 */
public final class MaskCnpjCpf {

    private MaskCnpjCpf() {
    }

    /**
     * CPF 12345678901 vira "***.456.789-**"; CNPJ 12345678000190 vira "**.345.678/0001-**". Outro
     * tamanho tem todos os dígitos ocultos; null dá null.
     */
    public static String ocultaCnpjCpf(String cnpjCpf) {
        if (cnpjCpf == null) {
            return null;
        }
        String digitos = cnpjCpf.replaceAll("\\D", "");
        if (digitos.length() == 11) {
            return String.format("***.%s.%s-**", digitos.substring(3, 6), digitos.substring(6, 9));
        }
        if (digitos.length() == 14) {
            return String.format("**.%s.%s/%s-**", digitos.substring(2, 5), digitos.substring(5, 8),
                    digitos.substring(8, 12));
        }
        return cnpjCpf.replaceAll("\\d", "*");
    }
}
