// Stands in for the maker's audit library (br.com.ralronex.audit): a change of one property with
// the revision that made it.
package br.com.ralronex.audit.domain;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.envers.RevisionType;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChangeWithRevision {

    private Change change;
    private Number revisionNumber;
    private LocalDateTime revisionDate;
    private RevisionType revisionType;
    /**
     * The revision entity (who and when).
     */
    private Object revision;
}
