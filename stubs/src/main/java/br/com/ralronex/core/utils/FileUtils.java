// Stands in for the maker's framework (br.com.ralronex.core): reading classpath resources.
package br.com.ralronex.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The text (UTF-8) of a classpath resource, e.g. "sql/ConsultaDebitoParcelaPagamento.sql".
     */
    public static String readResourceAsString(String path) {
        try (InputStream in = new ClassPathResource(path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Não foi possível ler o recurso " + path, e);
        }
    }
}
