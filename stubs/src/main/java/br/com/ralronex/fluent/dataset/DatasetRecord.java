// Stands in for the maker's report library (br.com.ralronex.fluent): marks a class whose objects are
// the rows of a report dataset.
package br.com.ralronex.fluent.dataset;

public interface DatasetRecord {
}
