// Stands in for the maker's framework (br.com.ralronex.core): a page that can also be read back from JSON.
package br.com.ralronex.core.utils;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * A PageImpl that Jackson can build from the JSON a page is written as (content, number, size,
 * totalElements), e.g. the answer of a remote RSQL search.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EloPage<T> extends PageImpl<T> {

    public EloPage(List<T> content, Pageable pageable, long total) {
        super(content, pageable, total);
    }

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public EloPage(@JsonProperty("content") List<T> content,
                   @JsonProperty("number") int number,
                   @JsonProperty("size") int size,
                   @JsonProperty("totalElements") long totalElements) {
        super(content == null ? List.of() : content,
                PageRequest.of(Math.max(number, 0), Math.max(size, 1)), totalElements);
    }
}
