// Stand-in support for the outside servers: an answer with an error status and the body the
// server in question sends with it (each bank has its own error layout).
package stubs.servers.comum;

import org.springframework.http.HttpStatus;

public class ErroHttp extends RuntimeException {

    private final HttpStatus status;
    private final transient Object corpo;

    public ErroHttp(HttpStatus status, Object corpo) {
        super(String.valueOf(corpo));
        this.status = status;
        this.corpo = corpo;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public Object getCorpo() {
        return corpo;
    }
}
