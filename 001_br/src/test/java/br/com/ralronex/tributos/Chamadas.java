package br.com.ralronex.tributos;

import java.net.BindException;
import java.util.Map;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.http.HttpHeaders;

import stubs.signin.TokenIssuer;

/**
 * What the tests of the program's resources and jobs share: a signed-in request and the end of a
 * job run.
 */
public final class Chamadas {

    private Chamadas() {
    }

    /** Headers with a bearer token of the user; the sign-in stand-in is started unless it already runs. */
    public static HttpHeaders autenticado(String usuario) throws Exception {
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in already answers on that port
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(TokenIssuer.issue(usuario, Map.of("usuario_aise", "1234")));
        return headers;
    }

    /** The job execution once it has stopped running, waiting a minute at most. */
    public static JobExecution aguardaFim(JobExplorer jobExplorer, Long id) throws InterruptedException {
        JobExecution execucao = jobExplorer.getJobExecution(id);
        for (long limite = System.currentTimeMillis() + 60_000; execucao.getStatus().isRunning() && System.currentTimeMillis() < limite; Thread.sleep(200)) {
            execucao = jobExplorer.getJobExecution(id);
        }
        return execucao;
    }
}
