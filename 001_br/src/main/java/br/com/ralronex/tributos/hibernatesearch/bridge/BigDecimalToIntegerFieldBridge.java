package br.com.ralronex.tributos.hibernatesearch.bridge;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.lucene.document.Document;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;
import org.hibernate.search.bridge.StringBridge;

/**
 * Indexa um valor decimal (áreas em m²) pela sua parte inteira, como texto: 120,75 vira "120". A
 * mesma conversão vale para os valores consultados, de modo que a busca por "120" encontra as áreas
 * de 120 a 120,99. A parte inteira é a mesma que a faceta numérica (LONG) usa.
 */
public class BigDecimalToIntegerFieldBridge implements FieldBridge, StringBridge {

    @Override
    public void set(String name, Object value, Document document, LuceneOptions luceneOptions) {
        String texto = objectToString(value);
        if (texto != null) {
            luceneOptions.addFieldToDocument(name, texto, document);
        }
    }

    /**
     * Aceita BigDecimal, outros números e texto numérico; null ou texto vazio dão null.
     */
    @Override
    public String objectToString(Object object) {
        if (object == null) {
            return null;
        }
        BigDecimal valor;
        if (object instanceof BigDecimal) {
            valor = (BigDecimal) object;
        } else {
            String texto = object.toString().trim().replace(',', '.');
            if (texto.isEmpty()) {
                return null;
            }
            valor = new BigDecimal(texto);
        }
        return valor.setScale(0, RoundingMode.DOWN).toPlainString();
    }
}
