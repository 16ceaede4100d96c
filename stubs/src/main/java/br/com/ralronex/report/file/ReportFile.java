// Stands in for the maker's report library (br.com.ralronex.report): the template file of a report,
// resolved from its name.
package br.com.ralronex.report.file;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ReportFile {

    /**
     * The file name without folder and extension, e.g. "extrato-debitos".
     */
    private final String name;
    private final String path;
}
