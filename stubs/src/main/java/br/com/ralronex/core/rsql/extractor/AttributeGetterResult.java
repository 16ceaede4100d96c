// Stands in for the maker's framework (br.com.ralronex.core): one comparison found in an RSQL filter.
package br.com.ralronex.core.rsql.extractor;

/**
 * A selector, its RSQL operator (e.g. "==", "=in=") and one argument of the comparison.
 */
public class AttributeGetterResult {

    private final String field;
    private final String operator;
    private final String value;

    public AttributeGetterResult(String field, String operator, String value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return field + operator + value;
    }
}
