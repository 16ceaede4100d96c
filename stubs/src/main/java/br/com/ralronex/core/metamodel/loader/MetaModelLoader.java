// Stands in for the maker's framework (br.com.ralronex.core): builds a MetaModel from a class's annotations.
package br.com.ralronex.core.metamodel.loader;

import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.annotation.CalculatedModel;
import br.com.ralronex.core.metamodel.annotation.Caption;
import br.com.ralronex.core.metamodel.annotation.MetaModelIgnore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.Embeddable;
import javax.persistence.Entity;

public final class MetaModelLoader {

    private static final int MAX_DEPTH = 4;

    private MetaModelLoader() {
    }

    /**
     * Captions of the fields with @Caption (by field name) and of the getters with
     * @CalculatedModel (by their fieldPath); fields with @MetaModelIgnore are left out. With
     * nested, the fields of related entities and embedded objects follow under "field.",
     * captioned "Parent - Child" (cycles are not followed).
     */
    public static MetaModel newMetaModel(Class<?> type, boolean nested) {
        Map<String, String> captions = new LinkedHashMap<>();
        Set<Class<?>> path = new HashSet<>();
        load(type, "", null, nested, captions, path, 0);
        return new MetaModel(type, captions);
    }

    private static void load(Class<?> type, String prefix, String parentCaption, boolean nested,
            Map<String, String> captions, Set<Class<?>> path, int depth) {
        path.add(type);
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(MetaModelIgnore.class)) {
                    continue;
                }
                Caption caption = f.getAnnotation(Caption.class);
                String full = caption == null ? null : join(parentCaption, caption.value());
                if (full != null) {
                    captions.putIfAbsent(prefix + f.getName(), full);
                }
                Class<?> target = relatedType(f);
                if (nested && target != null && depth < MAX_DEPTH && !path.contains(target)) {
                    load(target, prefix + f.getName() + ".", full != null ? full : parentCaption, true,
                            captions, path, depth + 1);
                }
            }
            for (Method m : c.getDeclaredMethods()) {
                CalculatedModel calculated = m.getAnnotation(CalculatedModel.class);
                if (calculated != null) {
                    captions.putIfAbsent(prefix + calculated.fieldPath(), join(parentCaption, calculated.caption()));
                }
            }
        }
        path.remove(type);
    }

    private static String join(String parent, String caption) {
        return parent == null ? caption : parent + " - " + caption;
    }

    /**
     * The entity or embeddable type of a field, or of the elements of a collection field; null
     * for other fields.
     */
    private static Class<?> relatedType(Field f) {
        Class<?> type = f.getType();
        if (Collection.class.isAssignableFrom(type)) {
            Type generic = f.getGenericType();
            if (!(generic instanceof ParameterizedType)) {
                return null;
            }
            Type element = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (!(element instanceof Class)) {
                return null;
            }
            type = (Class<?>) element;
        }
        return type.isAnnotationPresent(Entity.class) || type.isAnnotationPresent(Embeddable.class) ? type : null;
    }
}
