// Stands in for the maker's report export library (br.com.ralronex.reportexport): what a listing export shows:
// the page of rows, the fields (columns) and the fields totalled at the end.
package br.com.ralronex.reportexport.exporter;

import lombok.Builder;
import lombok.Getter;

import org.springframework.data.domain.Page;

@Getter
@Builder
public class ReportParam<T> {

    private final Class<?> clazzDTO;
    /**
     * Property names (nested paths allowed) separated by commas; blank shows every field of
     * clazzDTO.
     */
    private final String fields;
    /**
     * Numeric fields, separated by commas, whose total closes the listing.
     */
    private final String sumFields;
    /**
     * The most rows shown; 0 shows the whole page.
     */
    private final int maxRecord;
    private final Page<? extends T> page;
    private final String reportTitle;
    private final String searchFilter;
}
