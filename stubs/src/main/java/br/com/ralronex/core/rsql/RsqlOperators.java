// Stands in for the maker's framework (br.com.ralronex.core): the RSQL operators its filters accept.
package br.com.ralronex.core.rsql;

import java.util.HashSet;
import java.util.Set;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

/**
 * The standard RSQL operators (==, !=, =lt=, =le=, =gt=, =ge=, =in=, =out=) plus =like= and
 * =notlike= (case-insensitive "contains", or the pattern when it has *) and =isnull= (true/false).
 * With == and != a text argument holding * is a case-insensitive pattern ("*texto*").
 */
final class RsqlOperators {

    static final ComparisonOperator LIKE = new ComparisonOperator("=like=");
    static final ComparisonOperator NOT_LIKE = new ComparisonOperator("=notlike=");
    static final ComparisonOperator IS_NULL = new ComparisonOperator("=isnull=");

    private static final RSQLParser PARSER;

    static {
        Set<ComparisonOperator> operators = new HashSet<>(RSQLOperators.defaultOperators());
        operators.add(LIKE);
        operators.add(NOT_LIKE);
        operators.add(IS_NULL);
        PARSER = new RSQLParser(operators);
    }

    private RsqlOperators() {
    }

    static Node parse(String search) {
        return PARSER.parse(search);
    }

    static boolean isWildcard(String argument) {
        return argument.indexOf('*') >= 0;
    }

    /**
     * The SQL LIKE pattern of an argument: * becomes %; without * the text is wrapped in % when
     * contains is asked for.
     */
    static String likePattern(String argument, boolean contains) {
        String escaped = argument.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        if (isWildcard(argument)) {
            return escaped.replace('*', '%');
        }
        return contains ? "%" + escaped + "%" : escaped;
    }
}
