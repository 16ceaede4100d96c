// Stands in for the maker's framework (br.com.ralronex.core): what EloSequenceGenerator keeps between calls.
package br.com.ralronex.core.jpa.support;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.expression.Expression;
import org.springframework.stereotype.Component;

/**
 * Holds, per class, the fields that take sequence values, the parsed name expressions, the
 * sequences already made sure of in the database, and the bean factory that name factories use.
 */
@Component
public class EloSequenceCache implements BeanFactoryAware {

    private final Map<Class<?>, List<EloSequenceGenerator.SequenceField>> fields = new ConcurrentHashMap<>();
    private final Map<String, Expression> expressions = new ConcurrentHashMap<>();
    private final Set<String> existingSequences = ConcurrentHashMap.newKeySet();
    private ConfigurableBeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = (ConfigurableBeanFactory) beanFactory;
    }

    ConfigurableBeanFactory getBeanFactory() {
        return beanFactory;
    }

    List<EloSequenceGenerator.SequenceField> getFields(Class<?> type,
            Function<Class<?>, List<EloSequenceGenerator.SequenceField>> loader) {
        return fields.computeIfAbsent(type, loader);
    }

    Expression getExpression(String text, Function<String, Expression> parser) {
        return expressions.computeIfAbsent(text, parser);
    }

    boolean isKnown(String sequenceName) {
        return existingSequences.contains(sequenceName);
    }

    void markKnown(String sequenceName) {
        existingSequences.add(sequenceName);
    }

    static Field accessible(Field field) {
        field.setAccessible(true);
        return field;
    }
}
