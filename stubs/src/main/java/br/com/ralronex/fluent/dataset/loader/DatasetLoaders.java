// Stands in for the maker's report library (br.com.ralronex.fluent): makes dataset loaders.
package br.com.ralronex.fluent.dataset.loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DatasetLoaders {

    private DatasetLoaders() {
    }

    /**
     * The rows are the given records, in their order, as they are when this is called.
     */
    public static <T> DatasetLoader<T> fromRecords(Collection<? extends T> records, Class<T> recordClass) {
        List<T> linhas = new ArrayList<>(records);
        return new DatasetLoader<>() {
            @Override
            public Class<T> getRecordClass() {
                return recordClass;
            }

            @Override
            public List<T> load() {
                return linhas;
            }
        };
    }
}
