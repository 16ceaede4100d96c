// Stands in for the maker's outbox library (br.com.ralronex.outbox): what happened to the record a
// published message is about.
package br.com.ralronex.outbox.domain;

public enum OutboxActions {
    CREATED,
    UPDATED
}
