// Stands in for the maker's report library (br.com.ralronex.fluent): the named datasets and the
// parameters a report is filled with.
package br.com.ralronex.fluent;

import br.com.ralronex.fluent.dataset.loader.DatasetLoader;
import br.com.ralronex.fluent.param.Param;
import br.com.ralronex.fluent.param.ParamLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ReportDatasource {

    private final Map<String, DatasetLoader<?>> datasets;
    private final List<Param> params;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Parameters keep the order they were given in; a param loader is asked for its parameters
     * when it is added.
     */
    public static class Builder {

        private final Map<String, DatasetLoader<?>> datasets = new LinkedHashMap<>();
        private final List<Param> params = new ArrayList<>();

        public Builder add(String name, DatasetLoader<?> loader) {
            datasets.put(name, loader);
            return this;
        }

        public Builder params(ParamLoader loader) {
            params.addAll(loader.load());
            return this;
        }

        public Builder param(Param param) {
            params.add(param);
            return this;
        }

        public ReportDatasource build() {
            return new ReportDatasource(Collections.unmodifiableMap(new LinkedHashMap<>(datasets)),
                    Collections.unmodifiableList(new ArrayList<>(params)));
        }
    }
}
