// Stands in for the maker's audit library (br.com.ralronex.audit): reads an entity's history from
// Hibernate Envers and turns it into the property changes each revision made.
package br.com.ralronex.audit.reader;

import br.com.ralronex.audit.domain.Change;
import br.com.ralronex.audit.domain.ChangeWithRevision;
import br.com.ralronex.audit.domain.RevisionRecord;
import br.com.ralronex.lib.rsql.RsqlFiltro;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;

import org.hibernate.Hibernate;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.exception.RevisionDoesNotExistException;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The compared values of a revision are its entity's bean properties, read through their getters,
 * less those marked {@link DiffRevisionIgnore}. A related entity or embeddable is compared by its
 * own properties (less those its relation lists in {@link DiffRevisionIgnoreProperties}) down to
 * three levels; the elements of a collection of entities are matched by id.
 */
@Component
@Transactional(readOnly = true)
public class RevisionReader {

    private static final int PROFUNDIDADE_MAXIMA = 3;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Every revision of the entity with this id, oldest first, that matches the RSQL search. A
     * selector is read from the record (revisionNumber, revisionDate, revisionType) or else from
     * the revision entity (e.g. its user). A record's previous values are those of the revision
     * just before it, whether that one matches or not.
     */
    @SuppressWarnings("unchecked")
    public <T, S extends Serializable> List<RevisionRecord> findHistory(Class<T> entityClass, Class<?> revisionClass,
                                                                        S entityId, String search) {
        List<Object[]> linhas = reader().createQuery()
                .forRevisionsOfEntity(entityClass, false, true)
                .add(AuditEntity.id().eq(entityId))
                .addOrder(AuditEntity.revisionNumber().asc())
                .getResultList();
        List<RevisionRecord> historico = new ArrayList<>();
        Map<String, Object> anteriores = Collections.emptyMap();
        for (Object[] linha : linhas) {
            Object revisao = revisionClass.cast(Hibernate.unproxy(linha[1]));
            Map<String, Object> valores = new LinkedHashMap<>();
            lerValores(linha[0], "", Collections.emptySet(), 0, Collections.newSetFromMap(new IdentityHashMap<>()), valores);
            historico.add(new RevisionRecord(
                    (Number) valorAnotado(revisao, RevisionNumber.class),
                    dataHora(valorAnotado(revisao, RevisionTimestamp.class)),
                    (RevisionType) linha[2],
                    revisao,
                    linha[0],
                    valores,
                    anteriores));
            anteriores = valores;
        }
        return historico.stream()
                .filter(RsqlFiltro.of(search, RevisionReader::lerSeletor))
                .collect(Collectors.toList());
    }

    /**
     * One entry per property a revision changed, newest revision first and, within a revision, in
     * property order.
     */
    public List<ChangeWithRevision> flattenChanges(List<RevisionRecord> history) {
        List<ChangeWithRevision> mudancas = new ArrayList<>();
        history.stream()
                .sorted(Comparator.comparing((RevisionRecord registro) -> new BigDecimal(registro.getRevisionNumber().toString()))
                        .reversed())
                .forEach(registro -> {
                    Set<String> caminhos = new LinkedHashSet<>(registro.getPreviousValues().keySet());
                    caminhos.addAll(registro.getValues().keySet());
                    for (String caminho : caminhos) {
                        Object anterior = registro.getPreviousValues().get(caminho);
                        Object atual = registro.getValues().get(caminho);
                        if (!iguais(anterior, atual)) {
                            mudancas.add(new ChangeWithRevision(
                                    new Change(caminho.replaceAll("\\[[^\\]]*\\]", ""), anterior, atual),
                                    registro.getRevisionNumber(),
                                    registro.getRevisionDate(),
                                    registro.getRevisionType(),
                                    registro.getRevision()));
                        }
                    }
                });
        return mudancas;
    }

    /**
     * The entity as it stood at the date, with its relations loaded, or null when it did not exist
     * then.
     */
    public <T, S extends Serializable> T getRecordAtDate(Class<T> entityClass, S entityId, Date date) {
        T registro;
        try {
            registro = reader().find(entityClass, entityId, date);
        } catch (RevisionDoesNotExistException ex) {
            return null;
        }
        carregar(registro, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
        return registro;
    }

    private AuditReader reader() {
        return AuditReaderFactory.get(entityManager);
    }

    private static Object lerSeletor(RevisionRecord registro, String seletor) {
        BeanWrapperImpl wrapper = new BeanWrapperImpl(registro);
        String primeiro = seletor.split("\\.")[0];
        if (!"values".equals(primeiro) && !"previousValues".equals(primeiro) && wrapper.isReadableProperty(primeiro)) {
            return RsqlFiltro.lerPropriedade(registro, seletor);
        }
        return RsqlFiltro.lerPropriedade(registro.getRevision(), seletor);
    }

    private void lerValores(Object objeto, String prefixo, Set<String> ignorados, int profundidade,
                            Set<Object> visitados, Map<String, Object> valores) {
        Object alvo = Hibernate.unproxy(objeto);
        if (alvo == null || !visitados.add(alvo)) {
            return;
        }
        for (PropertyDescriptor propriedade : propriedades(alvo.getClass())) {
            String nome = propriedade.getName();
            if (ignorados.contains(nome) || anotacao(alvo.getClass(), propriedade, DiffRevisionIgnore.class) != null) {
                continue;
            }
            Object valor;
            try {
                valor = propriedade.getReadMethod().invoke(alvo);
                valor = Hibernate.unproxy(valor instanceof Optional ? ((Optional<?>) valor).orElse(null) : valor);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // A getter that cannot answer for this revision (a removed relation, a derived
                // value of missing data) has no value to compare.
                continue;
            }
            String caminho = prefixo + nome;
            DiffRevisionIgnoreProperties ignorar = anotacao(alvo.getClass(), propriedade, DiffRevisionIgnoreProperties.class);
            Set<String> ignoradosFilho = ignorar == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(ignorar.value()));
            if (isComposto(valor)) {
                lerComposto(valor, caminho, ignoradosFilho, profundidade, visitados, valores);
            } else if (valor instanceof Collection) {
                List<Object> simples = new ArrayList<>();
                int indice = 0;
                for (Object item : (Collection<?>) valor) {
                    Object elemento = Hibernate.unproxy(item);
                    if (isComposto(elemento)) {
                        lerComposto(elemento, caminho + "[" + chave(elemento, indice) + "]", ignoradosFilho, profundidade,
                                visitados, valores);
                    } else {
                        simples.add(elemento);
                    }
                    indice++;
                }
                if (!simples.isEmpty()) {
                    valores.put(caminho, simples);
                }
            } else {
                valores.put(caminho, valor);
            }
        }
        visitados.remove(alvo);
    }

    /**
     * Past the deepest level, or back at an object already on the path, the related object is
     * compared by its id.
     */
    private void lerComposto(Object valor, String caminho, Set<String> ignorados, int profundidade, Set<Object> visitados,
                             Map<String, Object> valores) {
        if (profundidade + 1 >= PROFUNDIDADE_MAXIMA || visitados.contains(valor)) {
            valores.put(caminho, identificador(valor));
        } else {
            lerValores(valor, caminho + ".", ignorados, profundidade + 1, visitados, valores);
        }
    }

    private void carregar(Object objeto, int profundidade, Set<Object> visitados) {
        Object alvo = Hibernate.unproxy(objeto);
        if (alvo == null || profundidade >= PROFUNDIDADE_MAXIMA || !visitados.add(alvo)) {
            return;
        }
        for (PropertyDescriptor propriedade : propriedades(alvo.getClass())) {
            Object valor;
            try {
                valor = propriedade.getReadMethod().invoke(alvo);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                continue;
            }
            valor = semRevisao(alvo, propriedade, valor);
            if (valor instanceof Collection) {
                Hibernate.initialize(valor);
                ((Collection<?>) valor).forEach(item -> carregar(item, profundidade + 1, visitados));
            } else if (isComposto(Hibernate.unproxy(valor))) {
                carregar(valor, profundidade + 1, visitados);
            }
        }
    }

    /**
     * An audited link whose row has no revision of its own (a reference row written outside the
     * program) takes the row as it stands.
     */
    private Object semRevisao(Object dono, PropertyDescriptor propriedade, Object valor) {
        if (!(valor instanceof HibernateProxy) || propriedade.getWriteMethod() == null) {
            return valor;
        }
        LazyInitializer proxy = ((HibernateProxy) valor).getHibernateLazyInitializer();
        try {
            proxy.initialize();
            return valor;
        } catch (EntityNotFoundException ex) {
            Object atual = entityManager.find(proxy.getPersistentClass(), proxy.getIdentifier());
            new BeanWrapperImpl(dono).setPropertyValue(propriedade.getName(), atual);
            return atual;
        }
    }

    private static boolean isComposto(Object valor) {
        return valor != null && (valor.getClass().isAnnotationPresent(Entity.class)
                || valor.getClass().isAnnotationPresent(Embeddable.class));
    }

    private Object chave(Object elemento, int indice) {
        Object id = identificador(elemento);
        return id != null && id != elemento ? id : indice;
    }

    /**
     * The id of an entity, or the object itself when it is an embeddable.
     */
    private Object identificador(Object valor) {
        if (valor.getClass().isAnnotationPresent(Entity.class)) {
            return entityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(valor);
        }
        return valor;
    }

    private static boolean iguais(Object anterior, Object atual) {
        if (anterior instanceof BigDecimal && atual instanceof BigDecimal) {
            return ((BigDecimal) anterior).compareTo((BigDecimal) atual) == 0;
        }
        return Objects.deepEquals(anterior, atual);
    }

    private static List<PropertyDescriptor> propriedades(Class<?> classe) {
        try {
            BeanInfo info = Introspector.getBeanInfo(classe, Object.class);
            List<PropertyDescriptor> propriedades = new ArrayList<>();
            for (PropertyDescriptor propriedade : info.getPropertyDescriptors()) {
                if (propriedade.getReadMethod() != null) {
                    propriedade.getReadMethod().setAccessible(true);
                    propriedades.add(propriedade);
                }
            }
            return propriedades;
        } catch (IntrospectionException ex) {
            throw new IllegalStateException("Não foi possível ler as propriedades de " + classe.getName(), ex);
        }
    }

    /**
     * The annotation on the getter or on the field of the same name.
     */
    private static <A extends Annotation> A anotacao(Class<?> classe, PropertyDescriptor propriedade, Class<A> tipo) {
        A naLeitura = propriedade.getReadMethod().getAnnotation(tipo);
        if (naLeitura != null) {
            return naLeitura;
        }
        for (Class<?> atual = classe; atual != null && atual != Object.class; atual = atual.getSuperclass()) {
            try {
                return atual.getDeclaredField(propriedade.getName()).getAnnotation(tipo);
            } catch (NoSuchFieldException ex) {
                // declared further up
            }
        }
        return null;
    }

    /**
     * The value of the field or getter carrying the annotation (revision number or timestamp).
     */
    private static Object valorAnotado(Object revisao, Class<? extends Annotation> anotacao) {
        for (Class<?> classe = revisao.getClass(); classe != null && classe != Object.class; classe = classe.getSuperclass()) {
            for (Field campo : classe.getDeclaredFields()) {
                if (campo.isAnnotationPresent(anotacao)) {
                    return ler(campo, revisao);
                }
            }
            for (Method metodo : classe.getDeclaredMethods()) {
                if (metodo.isAnnotationPresent(anotacao) && metodo.getParameterCount() == 0) {
                    return ler(metodo, revisao);
                }
            }
        }
        throw new IllegalStateException(String.format("A revisão %s não tem @%s", revisao.getClass().getName(),
                anotacao.getSimpleName()));
    }

    private static Object ler(AccessibleObject membro, Object alvo) {
        try {
            membro.setAccessible(true);
            return membro instanceof Field ? ((Field) membro).get(alvo) : ((Method) membro).invoke(alvo);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Não foi possível ler a revisão", ex);
        }
    }

    private static LocalDateTime dataHora(Object valor) {
        if (valor instanceof LocalDateTime) {
            return (LocalDateTime) valor;
        }
        if (valor instanceof Date) {
            return LocalDateTime.ofInstant(((Date) valor).toInstant(), ZoneId.systemDefault());
        }
        if (valor instanceof Number) {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(((Number) valor).longValue()), ZoneId.systemDefault());
        }
        return null;
    }
}
