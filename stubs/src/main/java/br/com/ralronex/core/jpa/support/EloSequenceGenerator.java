// Stands in for the maker's framework (br.com.ralronex.core): gives @EloSequence fields their sequence values.
package br.com.ralronex.core.jpa.support;

import br.com.ralronex.core.annotation.EloSequence;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.HibernateException;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.context.expression.BeanExpressionContextAccessor;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.beans.factory.config.BeanExpressionContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Fills the null @EloSequence fields of an entity (and of its embedded id) with the next value of
 * their PostgreSQL sequence, creating the sequence when it does not exist yet. The sequence is read
 * on a connection of its own, so its creation stays even when the caller's transaction rolls back.
 */
public final class EloSequenceGenerator {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();
    private static final Pattern SEQUENCE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]{0,62}");
    private static final int DEFAULT_NAME_MAX = 30;

    private EloSequenceGenerator() {
    }

    /**
     * Fills every null @EloSequence field of the entity, as on insert.
     */
    public static void attrNextValues(Object entity, SessionFactoryImplementor sessionFactory, EloSequenceCache cache) {
        attrNextValues(entity, sessionFactory, cache, false);
    }

    /**
     * On merge only fields with applyOnMerge, and id fields (an entity cannot be merged in with a
     * null id), are filled; otherwise every null field.
     */
    static void attrNextValues(Object entity, SessionFactoryImplementor sessionFactory, EloSequenceCache cache,
            boolean merge) {
        for (SequenceField sf : fieldsOf(entity.getClass(), cache)) {
            fill(entity, entity, sf, sessionFactory, cache, merge);
        }
    }

    static boolean hasSequenceFields(Class<?> type, EloSequenceCache cache) {
        return !fieldsOf(type, cache).isEmpty();
    }

    static List<SequenceField> fieldsOf(Class<?> type, EloSequenceCache cache) {
        return cache.getFields(type, EloSequenceGenerator::scan);
    }

    /**
     * The next value of the named sequence.
     */
    public static Long nextValue(String sequenceName, SessionFactoryImplementor sessionFactory, EloSequenceCache cache) {
        if (!SEQUENCE_NAME.matcher(sequenceName).matches()) {
            throw new HibernateException("Nome de sequence inválido: " + sequenceName);
        }
        String name = sequenceName.toLowerCase(Locale.ROOT);
        ConnectionProvider provider = sessionFactory.getServiceRegistry().getService(ConnectionProvider.class);
        Connection connection = null;
        try {
            connection = provider.getConnection();
            boolean autoCommit = connection.getAutoCommit();
            try (Statement st = connection.createStatement()) {
                if (!cache.isKnown(name)) {
                    st.execute("create sequence if not exists " + name);
                    if (!autoCommit) {
                        connection.commit();
                    }
                    cache.markKnown(name);
                }
                Long value;
                try (ResultSet rs = st.executeQuery("select nextval('" + name + "')")) {
                    rs.next();
                    value = rs.getLong(1);
                }
                if (!autoCommit) {
                    connection.commit();
                }
                return value;
            }
        } catch (SQLException e) {
            throw new HibernateException("Falha ao ler a sequence " + name + ": " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                try {
                    provider.closeConnection(connection);
                } catch (SQLException ignored) {
                    // the value is already read
                }
            }
        }
    }

    static void fill(Object entity, Object holder, SequenceField sf, SessionFactoryImplementor sessionFactory,
            EloSequenceCache cache, boolean merge) {
        try {
            if (sf.children != null) {
                Object embedded = sf.field.get(holder);
                if (embedded != null) {
                    for (SequenceField child : sf.children) {
                        fill(entity, embedded, child, sessionFactory, cache, merge);
                    }
                }
                return;
            }
            if (merge && !sf.annotation.applyOnMerge() && !sf.id) {
                return;
            }
            if (sf.field.get(holder) != null) {
                return;
            }
            String name = sequenceName(entity, holder, sf, cache);
            sf.field.set(holder, convert(nextValue(name, sessionFactory, cache), sf.field.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sequenceName(Object entity, Object holder, SequenceField sf, EloSequenceCache cache) {
        EloSequence a = sf.annotation;
        if (!a.sequenceNameFactory().isEmpty()) {
            StandardEvaluationContext ctx = new StandardEvaluationContext(
                    new BeanExpressionContext(cache.getBeanFactory(), null));
            ctx.addPropertyAccessor(new BeanExpressionContextAccessor());
            ctx.setBeanResolver(new BeanFactoryResolver(cache.getBeanFactory()));
            ctx.setVariable("entity", entity);
            return String.valueOf(template(a.sequenceNameFactory(), cache).getValue(ctx));
        }
        if (!a.sequenceName().isEmpty()) {
            if (!a.sequenceName().contains("#{")) {
                return a.sequenceName();
            }
            return String.valueOf(template(a.sequenceName(), cache).getValue(new StandardEvaluationContext(holder)));
        }
        return sf.defaultName;
    }

    private static Expression template(String text, EloSequenceCache cache) {
        return cache.getExpression(text, t -> PARSER.parseExpression(t, ParserContext.TEMPLATE_EXPRESSION));
    }

    static Object convert(Long value, Class<?> type) {
        if (type == Long.class || type == long.class) {
            return value;
        }
        if (type == Integer.class || type == int.class) {
            return value.intValue();
        }
        if (type == BigDecimal.class) {
            return BigDecimal.valueOf(value);
        }
        if (type == String.class) {
            return value.toString();
        }
        throw new IllegalStateException("Tipo sem suporte para @EloSequence: " + type.getName());
    }

    private static List<SequenceField> scan(Class<?> type) {
        return scan(type, tableName(type), false);
    }

    private static List<SequenceField> scan(Class<?> type, String table, boolean idContext) {
        List<SequenceField> result = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                EloSequence a = f.getAnnotation(EloSequence.class);
                boolean id = idContext || f.isAnnotationPresent(Id.class) || f.isAnnotationPresent(EmbeddedId.class);
                if (a != null) {
                    result.add(new SequenceField(EloSequenceCache.accessible(f), a, id,
                            defaultName(table, f, id && !idContext), null));
                } else if (f.getType().isAnnotationPresent(Embeddable.class)) {
                    List<SequenceField> children = scan(f.getType(), table, id);
                    if (!children.isEmpty()) {
                        result.add(new SequenceField(EloSequenceCache.accessible(f), null, id, null, children));
                    }
                }
            }
        }
        return result;
    }

    private static String tableName(Class<?> type) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Table t = c.getAnnotation(Table.class);
            if (t != null && !t.name().isEmpty()) {
                return t.name();
            }
            Entity e = c.getAnnotation(Entity.class);
            if (e != null) {
                return e.name().isEmpty() ? c.getSimpleName() : e.name();
            }
        }
        return type.getSimpleName();
    }

    private static String defaultName(String table, Field f, boolean idField) {
        String column;
        if (idField) {
            column = "ID";
        } else {
            Column col = f.getAnnotation(Column.class);
            column = col != null && !col.name().isEmpty() ? col.name() : f.getName();
        }
        String name = ("S_" + table + "_" + column).toUpperCase(Locale.ROOT);
        return name.length() > DEFAULT_NAME_MAX ? name.substring(0, DEFAULT_NAME_MAX) : name;
    }

    /**
     * A field filled from a sequence, or an embedded object (children set) holding such fields.
     */
    static final class SequenceField {
        final Field field;
        final EloSequence annotation;
        final boolean id;
        final String defaultName;
        final List<SequenceField> children;

        SequenceField(Field field, EloSequence annotation, boolean id, String defaultName, List<SequenceField> children) {
            this.field = field;
            this.annotation = annotation;
            this.id = id;
            this.defaultName = defaultName;
            this.children = children;
        }
    }
}
