// Stands in for the maker's framework (br.com.ralronex.core): the captions of a class's properties.
package br.com.ralronex.core.metamodel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The display captions of an entity's property paths (e.g. "cidade" or "cidade.nome"), read from
 * @Caption and @CalculatedModel by MetaModelLoader.
 */
public class MetaModel {

    private final Class<?> type;
    private final Map<String, String> captions;

    public MetaModel(Class<?> type, Map<String, String> captions) {
        this.type = type;
        this.captions = Collections.unmodifiableMap(new LinkedHashMap<>(captions));
    }

    public Class<?> getType() {
        return type;
    }

    public Map<String, String> getCaptions() {
        return captions;
    }

    /**
     * The caption of the property path; IllegalArgumentException when the path has none.
     */
    public String getCaption(String fieldPath) {
        String caption = captions.get(fieldPath);
        if (caption == null) {
            throw new IllegalArgumentException(String.format("Campo %s sem legenda em %s", fieldPath, type.getName()));
        }
        return caption;
    }
}
