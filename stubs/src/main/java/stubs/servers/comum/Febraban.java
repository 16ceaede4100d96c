// Stand-in support for the banks' boleto registration: the FEBRABAN bar code and linha digitável
// a bank computes for a registered boleto (bank, currency 9, due-date factor, amount, free field,
// mod-11 general check digit, mod-10 field check digits), and the 48-digit collection (arrecadação)
// layout of municipal tax guides.
package stubs.servers.comum;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public final class Febraban {

    private static final LocalDate BASE_FATOR_VENCIMENTO = LocalDate.of(1997, 10, 7);

    private Febraban() {
    }

    /**
     * Days since 1997-10-07 in four digits. After factor 9999 (2025-02-21) the count starts again
     * at 1000, as FEBRABAN set.
     */
    public static String fatorVencimento(LocalDate vencimento) {
        long dias = ChronoUnit.DAYS.between(BASE_FATOR_VENCIMENTO, vencimento);
        if (dias < 1000) {
            throw new IllegalArgumentException("Data de vencimento anterior a 03/07/2000: " + vencimento);
        }
        if (dias > 9999) {
            dias = (dias - 10000) % 9000 + 1000;
        }
        return String.format("%04d", dias);
    }

    /**
     * The amount in cents, left-padded with zeros to the given width.
     */
    public static String valor(BigDecimal valor, int tamanho) {
        String centavos = valor.setScale(2, RoundingMode.HALF_EVEN).movePointRight(2).toBigIntegerExact().toString();
        if (valor.signum() < 0 || centavos.length() > tamanho) {
            throw new IllegalArgumentException("Valor fora do intervalo do código de barras: " + valor);
        }
        return zeros(centavos, tamanho);
    }

    public static String zeros(String digitos, int tamanho) {
        StringBuilder texto = new StringBuilder();
        for (int i = digitos.length(); i < tamanho; i++) {
            texto.append('0');
        }
        return texto.append(digitos).toString();
    }

    /**
     * The 44-digit bar code of a boleto: bank (3), currency 9, general check digit, due-date
     * factor (4), amount (10) and the bank's free field (25).
     */
    public static String codigoBarras(String banco, LocalDate vencimento, BigDecimal valor, String campoLivre) {
        if (!banco.matches("\\d{3}") || !campoLivre.matches("\\d{25}")) {
            throw new IllegalArgumentException("Banco ou campo livre inválido: " + banco + "/" + campoLivre);
        }
        String semDigito = banco + "9" + fatorVencimento(vencimento) + valor(valor, 10) + campoLivre;
        int digito = 11 - restoModulo11(semDigito, 9);
        if (digito == 0 || digito > 9) {
            digito = 1;
        }
        return semDigito.substring(0, 4) + digito + semDigito.substring(4);
    }

    /**
     * The 47-digit linha digitável of a boleto bar code, without dots or spaces: three fields of the
     * free field with their mod-10 digits, the general check digit, then factor and amount.
     */
    public static String linhaDigitavel(String codigoBarras) {
        String campoLivre = codigoBarras.substring(19);
        String campo1 = codigoBarras.substring(0, 4) + campoLivre.substring(0, 5);
        String campo2 = campoLivre.substring(5, 15);
        String campo3 = campoLivre.substring(15, 25);
        return campo1 + modulo10(campo1) + campo2 + modulo10(campo2) + campo3 + modulo10(campo3)
                + codigoBarras.charAt(4) + codigoBarras.substring(5, 19);
    }

    /**
     * The 44-digit bar code of a collection guide: product 8, segment, value type 6 (actual amount,
     * mod-10 check), check digit, amount (11), company or agency code (4) and free field (25).
     */
    public static String codigoArrecadacao(char segmento, BigDecimal valor, String empresa, String campoLivre) {
        if (!empresa.matches("\\d{4}") || !campoLivre.matches("\\d{25}")) {
            throw new IllegalArgumentException("Empresa ou campo livre inválido: " + empresa + "/" + campoLivre);
        }
        String semDigito = "8" + segmento + "6" + valor(valor, 11) + empresa + campoLivre;
        return semDigito.substring(0, 3) + modulo10(semDigito) + semDigito.substring(3);
    }

    /**
     * The 48-digit linha digitável of a collection bar code: four blocks of 11 digits, each with
     * its mod-10 check digit.
     */
    public static String linhaDigitavelArrecadacao(String codigoBarras) {
        StringBuilder linha = new StringBuilder();
        for (int i = 0; i < 44; i += 11) {
            String bloco = codigoBarras.substring(i, i + 11);
            linha.append(bloco).append(modulo10(bloco));
        }
        return linha.toString();
    }

    /**
     * Sum of the digits times weights 2, 3, ... pesoMaximo from the right (cycling), modulo 11.
     */
    public static int restoModulo11(String numero, int pesoMaximo) {
        int soma = 0;
        int peso = 2;
        for (int i = numero.length() - 1; i >= 0; i--) {
            soma += Character.digit(numero.charAt(i), 10) * peso;
            peso = peso == pesoMaximo ? 2 : peso + 1;
        }
        return soma % 11;
    }

    /**
     * Mod-10 check digit: weights 2 and 1 from the right, digits of each product summed.
     */
    public static int modulo10(String numero) {
        int soma = 0;
        int peso = 2;
        for (int i = numero.length() - 1; i >= 0; i--) {
            int produto = Character.digit(numero.charAt(i), 10) * peso;
            soma += produto / 10 + produto % 10;
            peso = peso == 2 ? 1 : 2;
        }
        return (10 - soma % 10) % 10;
    }
}
