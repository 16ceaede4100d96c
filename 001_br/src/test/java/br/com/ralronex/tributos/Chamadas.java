/*
 * Static helpers for the tests. autenticado builds headers with a bearer token from the
 * TokenIssuer stub. aguardaFim polls the JobExplorer until a batch execution stops or a minute
 * passes. preparaAcrescimos seeds, through JdbcTemplate, the rows an entity and year need for
 * their charges. Each seeded key is a fixed base plus the caller's unico, so each test passes its
 * own unico to keep its keys apart.
 */
package br.com.ralronex.tributos;

import java.math.BigDecimal;
import java.net.BindException;
import java.util.List;
import java.util.Map;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.signin.TokenIssuer;

/**
 * What the tests of the program's resources and jobs share: a signed-in request, the end of a
 * job run and the acréscimos of an entity's year.
 */
public final class Chamadas {

    private Chamadas() {
    }

    /** Headers with a bearer token of the user; the sign-in stand-in is started unless it already runs. */
    public static HttpHeaders autenticado(String usuario) throws Exception {
        // Any failure of serve other than BindException reaches the test.
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in already answers on that port
        }
        HttpHeaders headers = new HttpHeaders();
        // Besides the user name, the token carries the claim usuario_aise.
        headers.setBearerAuth(TokenIssuer.issue(usuario, Map.of("usuario_aise", "1234")));
        return headers;
    }

    /** The job execution once it has stopped running, waiting a minute at most. */
    public static JobExecution aguardaFim(JobExplorer jobExplorer, Long id) throws InterruptedException {
        JobExecution execucao = jobExplorer.getJobExecution(id);
        // Reads the execution again every 200 ms. After 60 s the execution comes back even if it
        // is still running, so callers must check its status.
        for (long limite = System.currentTimeMillis() + 60_000; execucao.getStatus().isRunning() && System.currentTimeMillis() < limite; Thread.sleep(200)) {
            execucao = jobExplorer.getJobExecution(id);
        }
        return execucao;
    }

    /**
     * The default forma de pagamento and 1% of juros de mora per whole month late, on the principal only,
     * each written unless the entity and year already have it.
     */
    public static void preparaAcrescimos(JdbcTemplate jdbc, long entidade, long exercicio, long unico) {
        // Reuses the first exercicio row of the entity and year. Only when none exists is one
        // inserted, keyed 380_000_000 + unico; for example, unico 42 gives 380000042.
        List<Long> exercicios = jdbc.queryForList("select idkey from exercicio where entidade = ? and exercicio = ?", Long.class, entidade, exercicio);
        long idExercicio = exercicios.isEmpty() ? 380_000_000L + unico : exercicios.get(0);
        if (exercicios.isEmpty()) {
            jdbc.update("insert into exercicio (idkey, exercicio, entidade) values (?, ?, ?)", idExercicio, exercicio, entidade);
        }
        long formaPagamento = 381_000_000L + unico, formaCorrecao = 350_000_000L + unico;
        // This row is written on every call with no existence check, unlike the rows below, so
        // each call needs a unico that has not been used before.
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda) values (?, ?, 'V', 'N', 'N', 'N')",
                formaCorrecao, "Vencimento");
        // The forma de pagamento is written only together with the parameter that points to it;
        // the parameter's valor holds the forma's key as text.
        if (nenhum(jdbc, "select count(*) from parametroentidadeexercicio where modulo = '05' and parametro = 'FORMAPAGTOPADRAO' and exercicio_idkey = ?", idExercicio)) {
            jdbc.update("insert into tribformapagamento (formapagamento, descricao, tipoformapagamento) values (?, ?, 'P')", formaPagamento, "Parcelado");
            jdbc.update("insert into parametroentidadeexercicio (idkey, modulo, parametro, valor, exercicio_idkey) values (?, '05', 'FORMAPAGTOPADRAO', ?, ?)",
                    382_000_000L + unico, String.valueOf(formaPagamento), idExercicio);
        }
        if (nenhum(jdbc, "select count(*) from tribentidadecorrecao where entidade = ? and exercicio = ?", entidade, exercicio)) {
            // One count guards both the sequence-1 correção row and its three indice rows (C, J
            // and M), so they are written together or not at all.
            jdbc.update("insert into tribentidadecorrecao (entidade, exercicio, sequencia, descricao, principal, sobrepormulta, multaespecial, arredondaporpartesnocalculo,"
                    + " formacorrecao, juromora, mesjuros, multadias, basecorrecaomonetaria, basejuros, basemulta) values (?, ?, 1, ?, true, true, false, false, ?, ?, 'C', 'C', 'P', 'P', 'P')",
                    entidade, exercicio, "Principal", formaCorrecao, BigDecimal.ONE);
            for (String indice : List.of("C", "J", "M")) {
                jdbc.update("insert into tribentidadecorrecaoindice (indice, entidade, exercicio, sequencia, noexercicio, dividaativa, juizo) values (?, ?, ?, 1, true, true, true)",
                        indice, entidade, exercicio);
            }
        }
        // Receita TX1 has incidejuros 'S' while correção and multa are 'N'; the parcelas in
        // DividaAtivaFeita use it.
        if (nenhum(jdbc, "select count(*) from tribreceita where entidade = ? and exercicio = ? and receita = 'TX1'", entidade, exercicio)) {
            jdbc.update("insert into tribreceita (id, entidade, exercicio, receita, descricao, incidecorrecao, incidejuros, incidemulta) values (?, ?, ?, 'TX1', ?, 'N', 'S', 'N')",
                    383_000_000L + unico, entidade, exercicio, "Taxa");
        }
        // The guia is checked by its number 88, not by its key 384_000_000 + unico.
        if (nenhum(jdbc, "select count(*) from tribguiarecolhimento where entidade = ? and exercicio = ? and guiarecolhimento = 88", entidade, exercicio)) {
            jdbc.update("insert into tribguiarecolhimento (idkey, guiarecolhimento, entidade, exercicio, descricao) values (?, 88, ?, ?, ?)",
                    384_000_000L + unico, entidade, exercicio, "Taxa de licença");
        }
    }

    /**
     * True when the count query returns zero; the query must select exactly one number.
     */
    private static boolean nenhum(JdbcTemplate jdbc, String contagem, Object... parametros) {
        return jdbc.queryForObject(contagem, Long.class, parametros) == 0;
    }
}
