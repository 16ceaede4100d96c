// Stands in for the maker's report library (br.com.ralronex.fluent): gives the parameters of a
// report (entity name, user...) when its datasource is built.
package br.com.ralronex.fluent.param;

import java.util.List;

public interface ParamLoader {

    List<Param> load();
}
