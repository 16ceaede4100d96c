// Stands in for the maker's framework (br.com.ralronex.core): applies @EloSequence when Hibernate saves an entity.
package br.com.ralronex.core.jpa.support;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.MergeEvent;
import org.hibernate.event.spi.MergeEventListener;
import org.hibernate.event.spi.PersistEvent;
import org.hibernate.event.spi.PersistEventListener;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.stereotype.Component;

/**
 * Before persist (also cascaded, also on flush) fills every null @EloSequence field; before
 * merge the id fields and those with applyOnMerge; right before an insert the other fields still
 * null (an entity inserted through merge).
 */
@Component
public class EloSequenceEventListener implements PersistEventListener, MergeEventListener, PreInsertEventListener {

    private final EntityManagerFactory entityManagerFactory;
    private final EloSequenceCache cache;

    public EloSequenceEventListener(EntityManagerFactory entityManagerFactory, EloSequenceCache cache) {
        this.entityManagerFactory = entityManagerFactory;
        this.cache = cache;
    }

    @PostConstruct
    void register() {
        SessionFactoryImpl sessionFactory = entityManagerFactory.unwrap(SessionFactoryImpl.class);
        EventListenerRegistry registry = sessionFactory.getServiceRegistry().getService(EventListenerRegistry.class);
        registry.prependListeners(EventType.PERSIST, this);
        registry.prependListeners(EventType.PERSIST_ONFLUSH, this);
        registry.prependListeners(EventType.MERGE, this);
        registry.prependListeners(EventType.PRE_INSERT, this);
    }

    @Override
    public void onPersist(PersistEvent event) throws HibernateException {
        apply(event.getObject(), event.getSession().getFactory(), false);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void onPersist(PersistEvent event, Map createdAlready) throws HibernateException {
        onPersist(event);
    }

    @Override
    public void onMerge(MergeEvent event) throws HibernateException {
        apply(event.getOriginal(), event.getSession().getFactory(), true);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void onMerge(MergeEvent event, Map copiedAlready) throws HibernateException {
        onMerge(event);
    }

    @Override
    public boolean onPreInsert(PreInsertEvent event) {
        Object entity = event.getEntity();
        for (EloSequenceGenerator.SequenceField sf : EloSequenceGenerator.fieldsOf(entity.getClass(), cache)) {
            if (sf.id || sf.children != null) {
                continue;
            }
            try {
                if (sf.field.get(entity) != null) {
                    continue;
                }
                EloSequenceGenerator.fill(entity, entity, sf, event.getSession().getFactory(), cache, false);
                Integer index = event.getPersister().getEntityMetamodel().getPropertyIndexOrNull(sf.field.getName());
                if (index != null) {
                    event.getState()[index] = sf.field.get(entity);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    private void apply(Object object, SessionFactoryImplementor factory, boolean merge) {
        if (object == null) {
            return;
        }
        if (object instanceof HibernateProxy) {
            if (((HibernateProxy) object).getHibernateLazyInitializer().isUninitialized()) {
                return;
            }
            object = ((HibernateProxy) object).getHibernateLazyInitializer().getImplementation();
        }
        if (EloSequenceGenerator.hasSequenceFields(object.getClass(), cache)) {
            EloSequenceGenerator.attrNextValues(object, factory, cache, merge);
        }
    }
}
