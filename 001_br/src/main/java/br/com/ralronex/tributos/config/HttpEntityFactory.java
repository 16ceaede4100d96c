package br.com.ralronex.tributos.config;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Monta as requisições enviadas aos serviços REST do AISE: o corpo vai como JSON, a menos que os
 * cabeçalhos já digam outro tipo.
 */
public final class HttpEntityFactory {

    private HttpEntityFactory() {
    }

    /**
     * Os cabeçalhos são copiados, de modo que o objeto do chamador não muda.
     */
    public static <T> HttpEntity<T> createHttpEntity(T body, HttpHeaders headers) {
        HttpHeaders requestHeaders = new HttpHeaders();
        if (headers != null) {
            requestHeaders.putAll(headers);
        }
        if (requestHeaders.getContentType() == null) {
            requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        }
        return new HttpEntity<>(body, requestHeaders);
    }
}
