// Stands in for the maker's audit library (br.com.ralronex.audit): on a relation (a field or its
// getter), names the properties of the related object left out of the changes shown in the history.
package br.com.ralronex.audit.reader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface DiffRevisionIgnoreProperties {

    String[] value();
}
