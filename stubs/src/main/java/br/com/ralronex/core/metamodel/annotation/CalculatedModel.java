// Stands in for the maker's framework (br.com.ralronex.core): a computed getter shown in the metamodel.
package br.com.ralronex.core.metamodel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CalculatedModel {
    String fieldPath();

    String caption();
}
