// Stands in for the maker's audit library (br.com.ralronex.audit): an entity as one revision left
// it, with the values compared to find what the revision changed.
package br.com.ralronex.audit.domain;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.envers.RevisionType;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RevisionRecord {

    private Number revisionNumber;
    private LocalDateTime revisionDate;
    private RevisionType revisionType;
    /**
     * The revision entity (who and when).
     */
    private Object revision;
    private Object entity;
    /**
     * The compared property values of this revision and of the one before it (empty for the
     * first), by property path.
     */
    private Map<String, Object> values;
    private Map<String, Object> previousValues;
}
