package br.com.ralronex.tributos.calculo.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Offers a field, class or function to the auto-completion of the calculation script editor. On
 * a field or function, label is the text shown for it; on a class, table is the database table
 * (alias) its fields are read from.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface AutoCompleteDetail {

  String label() default "";

  String table() default "";
}
