// Stands in for the maker's framework (br.com.ralronex.core): fills a field from a database sequence.
package br.com.ralronex.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A null field so marked gets the next value of a database sequence when its entity is inserted
 * (see br.com.ralronex.core.jpa.support.EloSequenceGenerator).
 * <ul>
 * <li>sequenceName: the sequence; "#{prop}" parts are read from the object holding the field
 * (e.g. "S05LOTE_#{entidade}_#{exercicio}"). Empty: S_&lt;TABLE&gt;_ID for the id,
 * S_&lt;TABLE&gt;_&lt;COLUMN&gt; for other fields, cut to 30 characters.</li>
 * <li>sequenceNameFactory: a template whose "#{...}" expression names beans and the entity as
 * #entity, e.g. "#{sequenceCadastroGeralService.getExpression(#entity)}"; it yields the name.</li>
 * <li>applyOnMerge: also fill the field when the entity is merged (saved again).</li>
 * </ul>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EloSequence {

    String sequenceName() default "";

    String sequenceNameFactory() default "";

    boolean applyOnMerge() default false;
}
