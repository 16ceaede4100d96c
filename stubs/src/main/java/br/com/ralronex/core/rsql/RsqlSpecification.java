// Stands in for the maker's framework (br.com.ralronex.core): a JPA Specification from an RSQL filter.
package br.com.ralronex.core.rsql;

import br.com.ralronex.core.exception.EloValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.PluralAttribute;

import org.springframework.data.jpa.domain.Specification;

import cz.jirutka.rsql.parser.RSQLParserException;
import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

/**
 * Filters entities by an RSQL text, e.g. "calculo.id==5 and (nome==*silva*,situacao=in=(1,2))".
 * Selectors are attribute paths; associations on the way are left-joined (collections make the
 * query distinct). Arguments take the type of their attribute. Operators: see RsqlOperators. The
 * optional selector map renames selectors before they are resolved (a selector that is a key
 * takes the mapped path).
 */
public class RsqlSpecification<T> implements Specification<T> {

    private final transient EntityManager em;
    private final String search;
    private final Map<String, String> selectorMap;

    public RsqlSpecification(EntityManager em, String search) {
        this(em, search, Optional.empty());
    }

    public RsqlSpecification(EntityManager em, String search, Optional<Map<String, String>> selectorMap) {
        this.em = em;
        this.search = search;
        this.selectorMap = selectorMap.orElse(Map.of());
    }

    @Override
    public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
        try {
            Node node = RsqlOperators.parse(search);
            return new Builder(root, query, cb).predicate(node);
        } catch (RSQLParserException | IllegalArgumentException | java.time.DateTimeException e) {
            throw new EloValidationException(String.format("Filtro inválido '%s': %s", search,
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), e);
        }
    }

    private final class Builder {
        private final Root<T> root;
        private final CriteriaQuery<?> query;
        private final CriteriaBuilder cb;
        private final Map<String, From<?, ?>> joins = new HashMap<>();

        Builder(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
            this.root = root;
            this.query = query;
            this.cb = cb;
        }

        Predicate predicate(Node node) {
            if (node instanceof LogicalNode) {
                List<Predicate> parts = new ArrayList<>();
                for (Node child : (LogicalNode) node) {
                    parts.add(predicate(child));
                }
                Predicate[] array = parts.toArray(new Predicate[0]);
                return node instanceof AndNode ? cb.and(array) : cb.or(array);
            }
            return comparison((ComparisonNode) node);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        Predicate comparison(ComparisonNode node) {
            Path<?> path = path(selectorMap.getOrDefault(node.getSelector(), node.getSelector()));
            Class<?> type = path.getJavaType();
            ComparisonOperator op = node.getOperator();
            List<String> args = node.getArguments();
            String first = args.get(0);

            if (op.equals(RsqlOperators.IS_NULL)) {
                return Boolean.parseBoolean(first) ? cb.isNull(path) : cb.isNotNull(path);
            }
            if (op.equals(RsqlOperators.LIKE) || op.equals(RsqlOperators.NOT_LIKE)) {
                Predicate like = like(path, first, true);
                return op.equals(RsqlOperators.LIKE) ? like : cb.not(like);
            }
            if ((op.equals(RSQLOperators.EQUAL) || op.equals(RSQLOperators.NOT_EQUAL))
                    && type == String.class && RsqlOperators.isWildcard(first)) {
                Predicate like = like(path, first, false);
                return op.equals(RSQLOperators.EQUAL) ? like : cb.not(like);
            }
            if (op.equals(RSQLOperators.IN) || op.equals(RSQLOperators.NOT_IN)) {
                List<Object> values = new ArrayList<>();
                for (String arg : args) {
                    values.add(RsqlValues.convert(arg, type));
                }
                Predicate in = path.in(values);
                return op.equals(RSQLOperators.IN) ? in : cb.not(in);
            }
            Object value = RsqlValues.convert(first, type);
            if (op.equals(RSQLOperators.EQUAL)) {
                return value == null ? cb.isNull(path) : cb.equal(path, value);
            }
            if (op.equals(RSQLOperators.NOT_EQUAL)) {
                return value == null ? cb.isNotNull(path) : cb.notEqual(path, value);
            }
            Expression<Comparable> comparable = (Expression<Comparable>) path;
            Comparable c = (Comparable) value;
            if (op.equals(RSQLOperators.GREATER_THAN)) {
                return cb.greaterThan(comparable, c);
            }
            if (op.equals(RSQLOperators.GREATER_THAN_OR_EQUAL)) {
                return cb.greaterThanOrEqualTo(comparable, c);
            }
            if (op.equals(RSQLOperators.LESS_THAN)) {
                return cb.lessThan(comparable, c);
            }
            if (op.equals(RSQLOperators.LESS_THAN_OR_EQUAL)) {
                return cb.lessThanOrEqualTo(comparable, c);
            }
            throw new IllegalArgumentException("Operador RSQL sem suporte: " + op);
        }

        private Predicate like(Path<?> path, String argument, boolean contains) {
            return cb.like(cb.lower(path.as(String.class)),
                    RsqlOperators.likePattern(argument, contains).toLowerCase(), '\\');
        }

        /**
         * The path of a dotted selector: associations (and collections) are left-joined, one join
         * per prefix; embedded and basic attributes are read with get.
         */
        Path<?> path(String selector) {
            String[] parts = selector.split("\\.");
            Path<?> path = root;
            ManagedType<?> type = em.getMetamodel().managedType(root.getJavaType());
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                String name = parts[i];
                prefix.append(i == 0 ? "" : ".").append(name);
                Attribute<?, ?> attribute = type == null ? null : type.getAttribute(name);
                boolean last = i == parts.length - 1;
                boolean plural = attribute instanceof PluralAttribute;
                boolean association = attribute != null && (attribute.isAssociation() || plural);
                if (association && !last && path instanceof From) {
                    From<?, ?> from = (From<?, ?>) path;
                    path = joins.computeIfAbsent(prefix.toString(), p -> from.join(name, JoinType.LEFT));
                    if (plural) {
                        query.distinct(true);
                    }
                } else {
                    path = path.get(name);
                }
                if (!last) {
                    Class<?> next = plural ? ((PluralAttribute<?, ?, ?>) attribute).getElementType().getJavaType()
                            : path.getJavaType();
                    type = managedType(next);
                }
            }
            return path;
        }

        private ManagedType<?> managedType(Class<?> javaType) {
            try {
                return em.getMetamodel().managedType(javaType);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
