package br.com.ralronex.tributos.util;

import java.util.Objects;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.LuceneOptions;
import org.hibernate.search.bridge.TwoWayFieldBridge;

/**
 * Ponte do Hibernate Search para o segundo @Field de um texto que já é indexado pelo primeiro:
 * esse segundo campo serve só para declarar o analisador usado nas consultas
 * (dividePalavrasNoEspacoEmBranco_query) sob o mesmo nome de campo, e por isso não grava nada no
 * documento. Sem ela o texto seria indexado duas vezes no mesmo campo. É de duas vias, pois as
 * consultas no campo convertem o texto procurado por ela (objectToString).
 */
public class HibernateSearchDummyStringBridge implements TwoWayFieldBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        // The value is indexed by the property's other @Field; nothing is added here.
    }

    @Override
    public Object get(String name, Document document) {
        return document.get(name);
    }

    @Override
    public String objectToString(Object object) {
        return Objects.toString(object, null);
    }
}
