// Stands in for the maker's audit library (br.com.ralronex.audit): leaves a property (a field or
// its getter) out of the changes shown in an entity's history.
package br.com.ralronex.audit.reader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface DiffRevisionIgnore {
}
