/*
 * Seeds two payment lots and three return-file lines through JDBC, asks the print-consistency
 * endpoint for lot 1, and reads the returned PDF back as text with PDFBox. The checks expect only
 * lot 1's two lines, with the situation codes spelled out as words, printed in ascending file
 * sequence even though sequence 2 is inserted first. Every request carries a bearer token from
 * TokenIssuer, built by autenticado after it tries to start the issuer.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.signin.TokenIssuer;

/**
 * The consistency report of a payment lot's return file: every line of that lot, in file order, printed to a PDF.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PagamentoLoteConsistenciaBaixaReportTest {

    /**
     * All seeded rows are keyed by this entidade and by the current year, so the lot dates written
     * as today fall in the same exercício.
     */
    private static final long ENTIDADE = 9501, EXERCICIO = LocalDate.now().getYear();

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Callable once per request: a BindException from serve() is swallowed, so later calls only
     * mint a new token.
     */
    private HttpEntity<Void> autenticado() throws Exception {
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in already answers on that port
        }
        HttpHeaders headers = new HttpHeaders();
        // The token carries the single claim usuario_aise; Map.of builds an immutable one-entry
        // map.
        headers.setBearerAuth(TokenIssuer.issue("caixa-consistencia", Map.of("usuario_aise", "1234")));
        return new HttpEntity<>(headers);
    }

    /**
     * One lot header row, with its three dates all set to today and the situation and file-type
     * columns fixed.
     */
    private void lote(long lote) {
        jdbc.update("insert into tribpagamentolote (entidade, exercicio, lote, datalote, datamovimento, datacredito, situacaolote, tipoarquivo)"
                + " values (?, ?, ?, ?, ?, ?, 'A', 2)", ENTIDADE, EXERCICIO, lote, Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()));
    }

    /**
     * valorPago is parsed from a String, so the BigDecimal keeps the scale as written: "123.45"
     * stays two decimals, matching "valorPago: 123.45" in the PDF.
     */
    private void linha(long lote, long sequencia, String situacao, String nossoNumero, String valorPago, String mensagem) {
        jdbc.update("insert into tribbaixaautomaticadetalhe (entidade, exercicio, lote, sequenciaarquivo, situacao, nossonumero, datapagamento, datacredito,"
                + " valor, valorpago, mensagem, alterado, descontoconcedido, autorizadopagoamenor) values (?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, false, false, false)",
                ENTIDADE, EXERCICIO, lote, sequencia, situacao, nossoNumero, Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()),
                new BigDecimal(valorPago), mensagem);
    }

    @Test
    void imprimeAsLinhasDoLoteEmOrdemDeArquivo() throws Exception {
        lote(1);
        lote(2);
        // Sequence 2 is inserted before sequence 1, so a report that printed rows in insertion
        // order would fail the indexOf check at the end.
        linha(1, 2, "E", "NN950102", "45.67", "Boleto nao encontrado");
        linha(1, 1, "P", "NN950101", "123.45", "Pago com sucesso");
        // This line belongs to lot 2 and must not appear; it is what doesNotContain("NN950201")
        // checks.
        linha(2, 1, "P", "NN950201", "9.99", "Outro lote");

        // The URI variables {e}, {x} and {l} are filled in order from ENTIDADE, EXERCICIO and 1.
        ResponseEntity<byte[]> resposta = rest.exchange("/api/pagamento-lotes/{e}/{x}/{l}/imprimir-consistencia-baixa", HttpMethod.POST,
                autenticado(), byte[].class, ENTIDADE, EXERCICIO, 1);

        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.OK);
        byte[] pdf = resposta.getBody();
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare directly with the
        // PDF header "%PDF".
        assertThat(new String(Arrays.copyOf(pdf, 4), StandardCharsets.ISO_8859_1)).isEqualTo("%PDF");
        String texto;
        try (PDDocument documento = PDDocument.load(pdf)) {
            texto = new PDFTextStripper().getText(documento);
        }
        // "2 registros" counts only lot 1's lines, which confirms the lot filter a second way.
        assertThat(texto).contains("consistencia-arquivo-baixa", "2 registros")
                .contains("nossoNumero: NN950101", "valorPago: 123.45", "mensagem: Pago com sucesso", "situacao: Pago")
                .contains("nossoNumero: NN950102", "valorPago: 45.67", "mensagem: Boleto nao encontrado", "situacao: Erro")
                .doesNotContain("NN950201");
        // file order: sequence 1 before sequence 2
        assertThat(texto.indexOf("NN950101")).isLessThan(texto.indexOf("NN950102"));
    }
}
