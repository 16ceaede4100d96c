package br.com.ralronex.tributos.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Clientes HTTP das integrações bancárias: um comum, sem certificado, e os que se identificam com o
 * certificado digital (PKCS#12) do convênio.
 */
public final class RestTemplateUtils {

    public static final RestTemplate restTemplate = new RestTemplate();

    private RestTemplateUtils() {
    }

    /**
     * A cópia da requisição que vai para o log: o mesmo corpo e os cabeçalhos, sem o token de acesso.
     */
    public static HttpEntity<?> semToken(HttpEntity<?> request) {
        HttpHeaders headersLog = new HttpHeaders();
        headersLog.putAll(request.getHeaders());
        headersLog.remove(HttpHeaders.AUTHORIZATION);
        headersLog.remove("x-sandbox-token");
        return new HttpEntity<>(request.getBody(), headersLog);
    }

    /**
     * Um RestTemplate que apresenta o certificado do cliente (arquivo PKCS#12 e sua senha) no TLS.
     */
    public static RestTemplate getRestTemplateComCertificado(byte[] certificado, String senhaCertificado)
            throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException,
            UnrecoverableKeyException, KeyManagementException {
        if (certificado == null || certificado.length == 0) {
            throw new KeyStoreException("Certificado digital não informado.");
        }
        char[] senha = senhaCertificado == null ? new char[0] : senhaCertificado.toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream inputStream = new ByteArrayInputStream(certificado)) {
            keyStore.load(inputStream, senha);
        }

        SSLContext sslContext = SSLContexts.custom()
                .loadKeyMaterial(keyStore, senha)
                .build();
        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLContext(sslContext)
                .build();
        return new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
    }
}
