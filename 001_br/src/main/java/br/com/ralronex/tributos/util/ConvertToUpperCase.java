/*
 * Walks the object's class and its superclasses by reflection and skips fields that are not
 * String, static or final. It rewrites each non-null String with its pt-BR uppercase form, and a
 * field that cannot be accessed aborts the whole call with IllegalStateException.
 */
package br.com.ralronex.tributos.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * Passa para maiúsculas, no próprio objeto, os campos texto que ele declara (inclusive os das
 * superclasses). Objetos aninhados e listas não são percorridos.
 */
public final class ConvertToUpperCase {

    /**
     * A fixed locale keeps the result independent of the JVM's default locale, whose case rules
     * can differ, as the Turkish dotless i does.
     */
    private static final Locale PT_BR = new Locale("pt", "BR");

    private ConvertToUpperCase() {
    }

    public static void convert(Object objeto) {
        if (objeto == null) {
            return;
        }
        // Stopping at Object avoids touching JDK fields, and getDeclaredFields alone would miss
        // inherited ones.
        for (Class<?> tipo = objeto.getClass(); tipo != null && tipo != Object.class; tipo = tipo.getSuperclass()) {
            for (Field campo : tipo.getDeclaredFields()) {
                int modificadores = campo.getModifiers();
                // Static fields are shared by every instance, so changing them would reach beyond
                // this object.
                if (campo.getType() != String.class || Modifier.isStatic(modificadores)
                        || Modifier.isFinal(modificadores)) {
                    continue;
                }
                try {
                    campo.setAccessible(true);
                    String valor = (String) campo.get(objeto);
                    if (valor != null) {
                        campo.set(objeto, valor.toUpperCase(PT_BR));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(String.format("Não foi possível converter o campo %s de %s.",
                            campo.getName(), tipo.getName()), e);
                }
            }
        }
    }
}
