package br.com.ralronex.tributos.hibernatesearch.listener;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;

import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.FlushEntityEvent;
import org.hibernate.event.spi.FlushEntityEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.Type;
import org.springframework.stereotype.Component;

/**
 * O índice (Hibernate Search) lê as relações de um registro novo do objeto salvo. Uma relação
 * recebida só com o id (a pessoa ou o logradouro de um POST, {"id": 10}) seria indexada sem nome
 * nem descrição. Depois da inclusão, e a cada gravação de um registro alterado (a alteração copia
 * as relações recebidas para o registro gravado e seus itens), cada relação assim é trocada pela
 * entidade gravada de mesmo id (carregada quando o índice a lê), de modo que o registro é achado
 * pelo nome logo ao ser salvo.
 */
@Component
public class ReferenciaPorIdListener implements PostInsertEventListener, FlushEntityEventListener {

    private final EntityManagerFactory entityManagerFactory;

    public ReferenciaPorIdListener(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

    @PostConstruct
    void register() {
        EventListenerRegistry registro = entityManagerFactory.unwrap(SessionFactoryImpl.class).getServiceRegistry()
                .getService(EventListenerRegistry.class);
        registro.appendListeners(EventType.POST_INSERT, this);
        registro.appendListeners(EventType.FLUSH_ENTITY, this);
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        trocaReferencias(event.getSession(), event.getPersister(), event.getEntity(), event.getState());
    }

    @Override
    public void onFlushEntity(FlushEntityEvent event) {
        EntityPersister persister = event.getEntityEntry().getPersister();
        trocaReferencias(event.getSession(), persister, event.getEntity(), persister.getPropertyValues(event.getEntity()));
    }

    private void trocaReferencias(EventSource session, EntityPersister persister, Object entity, Object[] state) {
        Type[] tipos = persister.getPropertyTypes();
        for (int i = 0; i < tipos.length; i++) {
            Object relacao = state[i];
            // a relation being deleted is held by the session, though not contained: it stays
            if (tipos[i] instanceof ManyToOneType && relacao != null && !session.contains(relacao)
                    && session.getPersistenceContextInternal().getEntry(relacao) == null) {
                String entidade = ((ManyToOneType) tipos[i]).getAssociatedEntityName();
                Serializable id = session.getEntityPersister(entidade, relacao).getIdentifier(relacao, session);
                if (id != null) {
                    persister.setPropertyValue(entity, i, session.load(entidade, id));
                }
            }
        }
    }

    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        return false;
    }
}
