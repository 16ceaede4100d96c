// Stand-in support for the outside servers: writes an ErroHttp as its status and body, and a
// malformed request as a 400 naming what could not be read.
package stubs.servers.comum;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class ErroHttpHandler {

    @ExceptionHandler(ErroHttp.class)
    public ResponseEntity<Object> erro(ErroHttp erro) {
        return ResponseEntity.status(erro.getStatus()).body(erro.getCorpo());
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<Object> ilegivel(HttpMessageNotReadableException erro) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(Map.of("error", "invalid_request", "message", String.valueOf(erro.getMostSpecificCause().getMessage())));
    }
}
