// Stands in for the maker's outbox library (br.com.ralronex.outbox): publishes messages about
// changes in-process, as Spring application events (OutboxEvent). A listener that must see only
// committed changes listens with @TransactionalEventListener.
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.domain.OutboxEvent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class Publisher {

    private final ApplicationEventPublisher eventPublisher;

    public Publisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void publish(OutboxActions action, Object payload) {
        OutboxEvent event = new OutboxEvent(action, payload);
        log.debug("Publicando {}", event);
        eventPublisher.publishEvent(event);
    }
}
