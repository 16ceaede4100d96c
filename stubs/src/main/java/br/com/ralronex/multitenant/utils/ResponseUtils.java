// Stands in for the maker's multi-tenant library (br.com.ralronex.multitenant): writes an error
// answer from a servlet filter, where no exception handler is reached.
package br.com.ralronex.multitenant.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

public final class ResponseUtils {

    private ResponseUtils() {
    }

    /**
     * The body is JSON: timestamp, status, error (the status reason) and message.
     */
    public static void sendError(HttpServletResponse response, ObjectMapper objectMapper, HttpStatus status,
                                 String message) throws IOException {
        Map<String, Object> corpo = new LinkedHashMap<>();
        corpo.put("timestamp", LocalDateTime.now().toString());
        corpo.put("status", status.value());
        corpo.put("error", status.getReasonPhrase());
        corpo.put("message", message);
        response.setStatus(status.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        objectMapper.writeValue(response.getOutputStream(), corpo);
    }
}
