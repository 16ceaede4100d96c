// Stands in for the maker's report library (br.com.ralronex.fluent): gives the rows of a report
// dataset.
package br.com.ralronex.fluent.dataset.loader;

import java.util.List;

public interface DatasetLoader<T> {

    Class<T> getRecordClass();

    List<T> load();
}
