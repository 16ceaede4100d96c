// Stands in for the maker's framework (br.com.ralronex.core): helpers over RSQL filters.
package br.com.ralronex.core.rsql;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.rsql.extractor.AttributeGetterResult;
import br.com.ralronex.core.rsql.sql.SqlWhere;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.util.ReflectionUtils;

import cz.jirutka.rsql.parser.RSQLParserException;
import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

public final class RsqlUtils {

    private RsqlUtils() {
    }

    public static <T> Specification<T> createSpecFrom(EntityManager em, String search) {
        return new RsqlSpecification<>(em, search);
    }

    public static <T> Specification<T> createSpecFrom(EntityManager em, Class<T> entityClass, String search) {
        return new RsqlSpecification<>(em, search);
    }

    public static <T> Specification<T> createSpecFrom(EntityManager em, Class<T> entityClass, String search,
            Optional<Map<String, String>> selectorMap) {
        return new RsqlSpecification<>(em, search, selectorMap);
    }

    /**
     * Every comparison on the field in the filter, one result per argument; empty for a blank
     * filter.
     */
    public static List<AttributeGetterResult> getFieldValues(String search, String field) {
        List<AttributeGetterResult> result = new ArrayList<>();
        if (StringUtils.isBlank(search)) {
            return result;
        }
        collect(parse(search), field, result);
        return result;
    }

    private static void collect(Node node, String field, List<AttributeGetterResult> result) {
        if (node instanceof LogicalNode) {
            for (Node child : (LogicalNode) node) {
                collect(child, field, result);
            }
            return;
        }
        ComparisonNode c = (ComparisonNode) node;
        if (c.getSelector().equals(field)) {
            for (String arg : c.getArguments()) {
                result.add(new AttributeGetterResult(field, c.getOperator().getSymbol(), arg));
            }
        }
    }

    /**
     * The filter without the comparisons on the field; null when nothing is left.
     */
    public static String removeField(String search, String field) {
        if (StringUtils.isBlank(search)) {
            return null;
        }
        Node rest = remove(parse(search), field);
        return rest == null ? null : toRsql(rest, false);
    }

    private static Node remove(Node node, String field) {
        if (node instanceof LogicalNode) {
            List<Node> children = new ArrayList<>();
            for (Node child : (LogicalNode) node) {
                Node kept = remove(child, field);
                if (kept != null) {
                    children.add(kept);
                }
            }
            if (children.isEmpty()) {
                return null;
            }
            return children.size() == 1 ? children.get(0) : ((LogicalNode) node).withChildren(children);
        }
        return ((ComparisonNode) node).getSelector().equals(field) ? null : node;
    }

    private static String toRsql(Node node, boolean nested) {
        if (node instanceof LogicalNode) {
            String separator = node instanceof AndNode ? ";" : ",";
            String text = ((LogicalNode) node).getChildren().stream()
                    .map(child -> toRsql(child, true))
                    .collect(Collectors.joining(separator));
            return nested ? "(" + text + ")" : text;
        }
        ComparisonNode c = (ComparisonNode) node;
        List<String> args = c.getArguments().stream().map(RsqlUtils::quote).collect(Collectors.toList());
        String arguments = c.getOperator().isMultiValue() ? "(" + String.join(",", args) + ")" : args.get(0);
        return c.getSelector() + c.getOperator().getSymbol() + arguments;
    }

    private static String quote(String argument) {
        return "'" + argument.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * The filter as an SQL condition over columns named like the selectors, with named
     * parameters (rsql0, rsql1, ...) typed from the same-named fields of the DTO class (a number,
     * true/false or text where the class has no such field). Top-level "and" parts are not
     * parenthesized: "tipoCadastro = :rsql0 and cadastroGeral = :rsql1".
     */
    public static SqlWhere transformToSql(String search, Class<?> dtoClass) {
        Map<String, Object> params = new LinkedHashMap<>();
        String where = toSql(parse(search), dtoClass, params, false);
        return SqlWhere.of(where, params);
    }

    private static String toSql(Node node, Class<?> dtoClass, Map<String, Object> params, boolean nested) {
        if (node instanceof LogicalNode) {
            String separator = node instanceof AndNode ? " and " : " or ";
            String text = ((LogicalNode) node).getChildren().stream()
                    .map(child -> toSql(child, dtoClass, params, true))
                    .collect(Collectors.joining(separator));
            return nested ? "(" + text + ")" : text;
        }
        ComparisonNode c = (ComparisonNode) node;
        String column = c.getSelector();
        ComparisonOperator op = c.getOperator();
        String first = c.getArguments().get(0);
        Class<?> type = fieldType(dtoClass, column);
        String param = "rsql" + params.size();

        if (op.equals(RsqlOperators.IS_NULL)) {
            return column + (Boolean.parseBoolean(first) ? " is null" : " is not null");
        }
        boolean wildcard = (op.equals(RSQLOperators.EQUAL) || op.equals(RSQLOperators.NOT_EQUAL))
                && (type == null || type == String.class) && RsqlOperators.isWildcard(first);
        if (op.equals(RsqlOperators.LIKE) || op.equals(RsqlOperators.NOT_LIKE) || wildcard) {
            params.put(param, RsqlOperators.likePattern(first, !wildcard).toUpperCase());
            boolean negated = op.equals(RsqlOperators.NOT_LIKE) || op.equals(RSQLOperators.NOT_EQUAL);
            return "upper(cast(" + column + " as varchar)) " + (negated ? "not like" : "like") + " :" + param;
        }
        if (op.isMultiValue()) {
            List<Object> values = new ArrayList<>();
            for (String arg : c.getArguments()) {
                values.add(sqlValue(arg, type));
            }
            params.put(param, values);
            return column + (op.equals(RSQLOperators.IN) ? " in (:" : " not in (:") + param + ")";
        }
        Object value = sqlValue(first, type);
        if (value == null) {
            return column + (op.equals(RSQLOperators.NOT_EQUAL) ? " is not null" : " is null");
        }
        params.put(param, value);
        return column + " " + sqlOperator(op) + " :" + param;
    }

    private static String sqlOperator(ComparisonOperator op) {
        if (op.equals(RSQLOperators.EQUAL)) {
            return "=";
        }
        if (op.equals(RSQLOperators.NOT_EQUAL)) {
            return "<>";
        }
        if (op.equals(RSQLOperators.GREATER_THAN)) {
            return ">";
        }
        if (op.equals(RSQLOperators.GREATER_THAN_OR_EQUAL)) {
            return ">=";
        }
        if (op.equals(RSQLOperators.LESS_THAN)) {
            return "<";
        }
        if (op.equals(RSQLOperators.LESS_THAN_OR_EQUAL)) {
            return "<=";
        }
        throw new EloValidationException("Operador RSQL sem suporte: " + op);
    }

    /**
     * The parameter value: enums go as their code (or name), other values as converted.
     */
    @SuppressWarnings("rawtypes")
    private static Object sqlValue(String text, Class<?> type) {
        Object value = convert(text, type);
        if (value instanceof br.com.ralronex.core.enumerable.EnumConverter) {
            return ((br.com.ralronex.core.enumerable.EnumConverter) value).getValue();
        }
        if (value instanceof Enum) {
            return ((Enum) value).name();
        }
        return value;
    }

    private static Object convert(String text, Class<?> type) {
        try {
            return RsqlValues.convert(text, type);
        } catch (IllegalArgumentException | java.time.DateTimeException e) {
            throw new EloValidationException(String.format("Valor inválido '%s' no filtro: %s", text, e.getMessage()), e);
        }
    }

    private static Class<?> fieldType(Class<?> type, String selector) {
        Class<?> current = type;
        for (String name : selector.split("\\.")) {
            Field f = current == null ? null : ReflectionUtils.findField(current, name);
            if (f == null) {
                return null;
            }
            current = f.getType();
        }
        return current;
    }

    static Node parse(String search) {
        try {
            return RsqlOperators.parse(search);
        } catch (RSQLParserException e) {
            throw new EloValidationException(String.format("Filtro inválido '%s': %s", search,
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), e);
        }
    }
}
