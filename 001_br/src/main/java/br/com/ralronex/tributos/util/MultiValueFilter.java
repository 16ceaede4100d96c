/*
 * Parses a free-text list of whole numbers and ranges, then renders it as a condition on one
 * column, either in SQL/JPQL or in RSQL. Both public methods share the private Filtro parser. It
 * splits the text on commas or semicolons and sorts each item into either a single value or an
 * ordered range. Any item that is not a number makes it throw a validation exception that quotes
 * the whole text. All single values are grouped into one in-list placed first, followed by one
 * condition per range, joined with or in SQL and with a comma in RSQL.
 */
package br.com.ralronex.tributos.util;

import br.com.ralronex.core.exception.EloValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Filtros de vários valores digitados pelo usuário num só campo: números separados por vírgula (ou
 * ponto e vírgula) e faixas com hífen, por exemplo "2020, 2022-2024". Cada número é validado antes
 * de entrar no texto do filtro.
 */
public final class MultiValueFilter {

    private MultiValueFilter() {
    }

    /**
     * A condição SQL/JPQL sobre a coluna, entre parênteses; "2020,2022-2024" sobre td.exercicio dá
     * "(td.exercicio in (2020) or td.exercicio between 2022 and 2024)". Texto vazio dá "".
     */
    public static String generateFilters(String valores, String coluna) {
        // Parsing happens before the empty check, so one bad item throws even when the other items
        // are valid. A null text, or one holding only separators such as ", ;", yields an empty
        // filter and "".
        Filtro filtro = Filtro.of(valores);
        if (filtro.isEmpty()) {
            return "";
        }
        List<String> condicoes = new ArrayList<>();
        if (!filtro.valores.isEmpty()) {
            // Values keep their input order and any duplicates, so "3,1,3" gives "col in (3,1,3)".
            condicoes.add(String.format("%s in (%s)", coluna, join(filtro.valores, ",")));
        }
        // Each range gets its own between with bounds already ordered by the parser, so
        // "2024-2022" gives "between 2022 and 2024".
        filtro.faixas.forEach(faixa ->
                condicoes.add(String.format("%s between %d and %d", coluna, faixa[0], faixa[1])));
        return String.format("(%s)", String.join(" or ", condicoes));
    }

    /**
     * A mesma condição em RSQL; "2020,2022-2024" sobre id.exercicio dá
     * "(id.exercicio=in=(2020),(id.exercicio=ge=2022;id.exercicio=le=2024))". Texto vazio dá "".
     */
    public static String generateFiltersRsql(String valores, String campo) {
        Filtro filtro = Filtro.of(valores);
        if (filtro.isEmpty()) {
            return "";
        }
        List<String> condicoes = new ArrayList<>();
        if (!filtro.valores.isEmpty()) {
            condicoes.add(String.format("%s=in=(%s)", campo, join(filtro.valores, ",")));
        }
        filtro.faixas.forEach(faixa ->
                condicoes.add(String.format("(%s=ge=%d;%s=le=%d)", campo, faixa[0], campo, faixa[1])));
        return String.format("(%s)", String.join(",", condicoes));
    }

    private static String join(List<Long> valores, String separador) {
        return valores.stream().map(String::valueOf).collect(Collectors.joining(separador));
    }

    private static final class Filtro {
        private final List<Long> valores = new ArrayList<>();
        private final List<long[]> faixas = new ArrayList<>();

        static Filtro of(String texto) {
            Filtro filtro = new Filtro();
            if (texto == null) {
                return filtro;
            }
            // Either separator is accepted, and empty pieces from doubled or trailing separators
            // are skipped below.
            for (String parte : texto.split("[,;]")) {
                String item = parte.trim();
                if (item.isEmpty()) {
                    continue;
                }
                // The search starts at index 1 so a leading minus stays part of the number. "-5"
                // is a single value, while "-5--2" splits at index 2 into -5 and -2.
                int hifen = item.indexOf('-', 1);
                if (hifen > 0) {
                    long inicio = toLong(item.substring(0, hifen), texto);
                    long fim = toLong(item.substring(hifen + 1), texto);
                    // Bounds are stored lowest first whatever the typed order, and equal bounds
                    // such as "2020-2020" are kept as a one-value range.
                    filtro.faixas.add(new long[] {Math.min(inicio, fim), Math.max(inicio, fim)});
                } else {
                    filtro.valores.add(toLong(item, texto));
                }
            }
            return filtro;
        }

        boolean isEmpty() {
            return valores.isEmpty() && faixas.isEmpty();
        }

        /**
         * The value is trimmed again, so spaces around a hyphen ("2020 - 2022") are accepted. An
         * empty side such as "2020-", or a number beyond the long range, fails parseLong and is
         * reported with the original text.
         */
        private static long toLong(String valor, String texto) {
            try {
                return Long.parseLong(valor.trim());
            } catch (NumberFormatException e) {
                throw new EloValidationException(String.format(
                        "Filtro '%s' inválido: informe números separados por vírgula ou faixas como 2020-2022.", texto));
            }
        }
    }
}
