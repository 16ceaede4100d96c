// Stands in for the maker's framework (br.com.ralronex.core): turns its exceptions into HTTP answers.
package br.com.ralronex.core.exception;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;


/**
 * EloValidationException answers 400, RecordNotFoundException 404, RestException its own status;
 * the body carries the exception's message.
 */
@RestControllerAdvice
public class EloExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(EloExceptionHandler.class);

    @ExceptionHandler(EloValidationException.class)
    public ResponseEntity<Map<String, Object>> handle(EloValidationException e, HttpServletRequest request) {
        ResponseEntity<Map<String, Object>> answer = answer(HttpStatus.BAD_REQUEST, e, request);
        if (!e.getViolations().isEmpty()) {
            answer.getBody().put("violations", e.getViolations().stream().map(Object::toString).collect(Collectors.toList()));
        }
        return answer;
    }

    @ExceptionHandler(RecordNotFoundException.class)
    public ResponseEntity<Map<String, Object>> handle(RecordNotFoundException e, HttpServletRequest request) {
        return answer(HttpStatus.NOT_FOUND, e, request);
    }

    @ExceptionHandler(RestException.class)
    public ResponseEntity<Map<String, Object>> handle(RestException e, HttpServletRequest request) {
        return answer(e.getStatus() == null ? HttpStatus.INTERNAL_SERVER_ERROR : e.getStatus(), e, request);
    }

    private ResponseEntity<Map<String, Object>> answer(HttpStatus status, RuntimeException e, HttpServletRequest request) {
        if (status.is5xxServerError()) {
            log.error("{} {}: {}", request.getMethod(), request.getRequestURI(), e.getMessage(), e);
        } else {
            log.debug("{} {}: {}", request.getMethod(), request.getRequestURI(), e.getMessage());
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("timestamp", LocalDateTime.now().toString());
        body.put("status", status.value());
        body.put("error", status.getReasonPhrase());
        body.put("message", e.getMessage());
        body.put("path", request.getRequestURI());
        return ResponseEntity.status(status).body(body);
    }
}
