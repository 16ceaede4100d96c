// Stands in for the maker's framework (br.com.ralronex.core): maps every EnumConverter enum by its code.
package br.com.ralronex.core.jpa.support;

import br.com.ralronex.core.enumerable.EnumConverter;

import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;

import org.hibernate.boot.MetadataBuilder;
import org.hibernate.boot.spi.MetadataBuilderContributor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.ResolvableType;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Registers an auto-applied EnumCodeAttributeConverter for every enum under br.com.ralronex that
 * implements EnumConverter, so an entity attribute of such an enum is stored as its code (getValue)
 * unless it says otherwise: an explicit @Convert or @Enumerated wins over an auto-applied converter,
 * and enums that already have their own auto-applied @Converter are left to it.
 * Hibernate keys converters by class, so each enum gets its own subclass, made once per run.
 */
public class EnumCodeMetadataContributor implements MetadataBuilderContributor {

    private static final String BASE_PACKAGE = "br.com.ralronex";

    private static final Map<Class<?>, Class<? extends AttributeConverter<?, ?>>> CONVERTERS = new ConcurrentHashMap<>();

    @Override
    public void contribute(MetadataBuilder metadataBuilder) {
        Set<Class<?>> enums = new LinkedHashSet<>();
        Set<Class<?>> autoApplied = new HashSet<>();
        scan(enums, autoApplied);
        for (Class<?> enumClass : enums) {
            if (!autoApplied.contains(enumClass)) {
                metadataBuilder.applyAttributeConverter(CONVERTERS.computeIfAbsent(enumClass, EnumCodeMetadataContributor::makeConverter), true);
            }
        }
    }

    /**
     * The EnumConverter enums, and the attribute types of the @Converter(autoApply = true) classes.
     */
    private static void scan(Set<Class<?>> enums, Set<Class<?>> autoApplied) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isIndependent();
            }
        };
        scanner.addIncludeFilter(new AssignableTypeFilter(EnumConverter.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Converter.class));
        ClassLoader classLoader = ClassUtils.getDefaultClassLoader();
        for (BeanDefinition candidate : scanner.findCandidateComponents(BASE_PACKAGE)) {
            Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), classLoader);
            if (type.isEnum() && EnumConverter.class.isAssignableFrom(type)) {
                enums.add(type);
            }
            Converter converter = type.getAnnotation(Converter.class);
            if (converter != null && converter.autoApply()) {
                Class<?> attributeType = ResolvableType.forClass(type).as(AttributeConverter.class).resolveGeneric(0);
                if (attributeType != null) {
                    autoApplied.add(attributeType);
                }
            }
        }
    }

    /**
     * EnumCodeAttributeConverter<enum, code type> as a class of its own, defined beside
     * EnumCodeAttributeConverter so that Hibernate (and Envers, which names converters by class)
     * can load it by name.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends AttributeConverter<?, ?>> makeConverter(Class<?> enumClass) {
        Class<?> codeType = codeType(enumClass);
        String name = EnumCodeAttributeConverter.class.getName() + "$" + enumClass.getName().replace('.', '_').replace('$', '_');
        ClassLoader classLoader = EnumCodeAttributeConverter.class.getClassLoader();
        if (ClassUtils.isPresent(name, classLoader)) {
            return (Class<? extends AttributeConverter<?, ?>>) ClassUtils.resolveClassName(name, classLoader);
        }
        return (Class<? extends AttributeConverter<?, ?>>) new ByteBuddy()
                .subclass(TypeDescription.Generic.Builder.parameterizedType(EnumCodeAttributeConverter.class, enumClass, codeType).build(),
                        ConstructorStrategy.Default.IMITATE_SUPER_CLASS_OPENING)
                .name(name)
                .make()
                .load(classLoader, ClassLoadingStrategy.UsingLookup.of(MethodHandles.lookup()))
                .getLoaded();
    }

    /**
     * The code type V of EnumConverter<E, V>; for a raw declaration, the class of the first code.
     */
    private static Class<?> codeType(Class<?> enumClass) {
        Class<?> codeType = ResolvableType.forClass(enumClass).as(EnumConverter.class).resolveGeneric(1);
        if (codeType == null || codeType == Object.class) {
            Object first = enumClass.getEnumConstants().length == 0 ? null : ((EnumConverter<?, ?>) enumClass.getEnumConstants()[0]).getValue();
            codeType = first == null ? String.class : first.getClass();
        }
        return codeType;
    }
}
