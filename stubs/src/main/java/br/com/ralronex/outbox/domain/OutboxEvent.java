// Stands in for the maker's outbox library (br.com.ralronex.outbox): the in-process event a
// published message travels in.
package br.com.ralronex.outbox.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class OutboxEvent {

    private final OutboxActions action;
    private final Object payload;
}
