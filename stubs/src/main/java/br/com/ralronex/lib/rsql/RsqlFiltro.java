// Support for the stand-ins of the maker's libraries (unico, audit): evaluates an RSQL search in
// memory against objects, for stores kept on this machine instead of behind a remote query.
package br.com.ralronex.lib.rsql;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.NoArgRSQLVisitorAdapter;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Operators: ==, != (with * as wildcard for text), =gt=, =ge=, =lt=, =le= and their symbols, =in=,
 * =out=. Each argument is converted to the type of the value read, so "inativo==false" matches a
 * Boolean and "id=gt=10" a number. A collection value matches when any element matches.
 */
public final class RsqlFiltro {

    private RsqlFiltro() {
    }

    /**
     * Reads each selector as a nested bean property path ("pessoa.nome"). A blank search matches
     * everything.
     */
    public static <T> Predicate<T> of(String search) {
        return of(search, RsqlFiltro::lerPropriedade);
    }

    public static <T> Predicate<T> of(String search, BiFunction<T, String, Object> leitor) {
        if (search == null || search.isBlank()) {
            return objeto -> true;
        }
        Node raiz = new RSQLParser().parse(search);
        return objeto -> raiz.accept(new Avaliador<>(objeto, leitor));
    }

    public static Object lerPropriedade(Object objeto, String caminho) {
        if (objeto == null) {
            return null;
        }
        BeanWrapperImpl wrapper = new BeanWrapperImpl(objeto);
        wrapper.setAutoGrowNestedPaths(false);
        try {
            return wrapper.getPropertyValue(caminho);
        } catch (org.springframework.beans.NullValueInNestedPathException ex) {
            return null;
        }
    }

    private static final class Avaliador<T> extends NoArgRSQLVisitorAdapter<Boolean> {

        private final T objeto;
        private final BiFunction<T, String, Object> leitor;

        Avaliador(T objeto, BiFunction<T, String, Object> leitor) {
            this.objeto = objeto;
            this.leitor = leitor;
        }

        @Override
        public Boolean visit(AndNode node) {
            return node.getChildren().stream().allMatch(filho -> filho.accept(this));
        }

        @Override
        public Boolean visit(OrNode node) {
            return node.getChildren().stream().anyMatch(filho -> filho.accept(this));
        }

        @Override
        public Boolean visit(ComparisonNode node) {
            Object valor = leitor.apply(objeto, node.getSelector());
            ComparisonOperator operador = node.getOperator();
            boolean negativo = RSQLOperators.NOT_EQUAL.equals(operador) || RSQLOperators.NOT_IN.equals(operador);
            if (valor instanceof Collection) {
                boolean algum = ((Collection<?>) valor).stream()
                        .anyMatch(item -> compara(item, operador, node.getArguments()) != negativo);
                return algum != negativo;
            }
            return compara(valor, operador, node.getArguments());
        }
    }

    private static boolean compara(Object valor, ComparisonOperator operador, List<String> argumentos) {
        if (RSQLOperators.EQUAL.equals(operador) || RSQLOperators.IN.equals(operador)) {
            return argumentos.stream().anyMatch(argumento -> igual(valor, argumento));
        }
        if (RSQLOperators.NOT_EQUAL.equals(operador) || RSQLOperators.NOT_IN.equals(operador)) {
            return argumentos.stream().noneMatch(argumento -> igual(valor, argumento));
        }
        if (valor == null) {
            return false;
        }
        int resultado = ordena(valor, argumentos.get(0));
        if (RSQLOperators.GREATER_THAN.equals(operador)) {
            return resultado > 0;
        }
        if (RSQLOperators.GREATER_THAN_OR_EQUAL.equals(operador)) {
            return resultado >= 0;
        }
        if (RSQLOperators.LESS_THAN.equals(operador)) {
            return resultado < 0;
        }
        if (RSQLOperators.LESS_THAN_OR_EQUAL.equals(operador)) {
            return resultado <= 0;
        }
        throw new IllegalArgumentException("Operador RSQL não suportado: " + operador);
    }

    private static boolean igual(Object valor, String argumento) {
        if (valor == null) {
            return "null".equals(argumento);
        }
        if (valor instanceof CharSequence || valor instanceof Enum || valor instanceof Character) {
            String texto = valor instanceof Enum ? ((Enum<?>) valor).name() : valor.toString();
            if (argumento.contains("*")) {
                String regex = Pattern.quote(argumento).replace("*", "\\E.*\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(texto).matches();
            }
            return texto.equals(argumento);
        }
        if (valor instanceof Boolean || valor instanceof Number || isTemporal(valor)) {
            return ordena(valor, argumento) == 0;
        }
        return Objects.equals(valor.toString(), argumento);
    }

    private static boolean isTemporal(Object valor) {
        return valor instanceof LocalDate || valor instanceof LocalDateTime || valor instanceof Date
                || valor instanceof Instant;
    }

    private static int ordena(Object valor, String argumento) {
        if (valor instanceof Boolean) {
            return Boolean.compare((Boolean) valor, Boolean.parseBoolean(argumento));
        }
        if (valor instanceof Number) {
            return new BigDecimal(valor.toString()).compareTo(new BigDecimal(argumento));
        }
        if (valor instanceof LocalDate) {
            return ((LocalDate) valor).compareTo(LocalDate.parse(argumento.substring(0, Math.min(10, argumento.length()))));
        }
        if (valor instanceof LocalDateTime) {
            return ((LocalDateTime) valor).compareTo(dataHora(argumento));
        }
        if (valor instanceof Date) {
            return ((Date) valor).toInstant().compareTo(dataHora(argumento).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (valor instanceof Instant) {
            return ((Instant) valor).compareTo(dataHora(argumento).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (valor instanceof Enum) {
            return ((Enum<?>) valor).name().compareTo(argumento);
        }
        return valor.toString().compareTo(argumento);
    }

    /**
     * Accepts a date ("2024-05-01") or a date-time ("2024-05-01T10:00:00").
     */
    private static LocalDateTime dataHora(String argumento) {
        return argumento.length() <= 10 ? LocalDate.parse(argumento).atStartOfDay() : LocalDateTime.parse(argumento);
    }
}
