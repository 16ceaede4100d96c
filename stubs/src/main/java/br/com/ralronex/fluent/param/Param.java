// Stands in for the maker's report library (br.com.ralronex.fluent): a named value handed to a
// report.
package br.com.ralronex.fluent.param;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor(staticName = "of")
public class Param {

    private final String name;
    private final Object value;
}
