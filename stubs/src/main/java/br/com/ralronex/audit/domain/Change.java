// Stands in for the maker's audit library (br.com.ralronex.audit): one property changed by a
// revision, with its value before and after.
package br.com.ralronex.audit.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Change {

    /**
     * Property path from the entity, e.g. "pessoa.nome" or "proprietarios.percentual".
     */
    private String field;
    private Object oldValue;
    private Object newValue;
}
