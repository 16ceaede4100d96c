/*
 * Runs two end-to-end checks over HTTP against the running program, whose outside web services the
 * base class starts on a free port. The first test posts a report request. It then reads the text
 * of the returned PDF and expects the number, filter, parameters and module to be echoed back. The
 * second test seeds one entidade through JDBC with its convênio, bank, account and two open
 * parcels, and uploads a fixed-width return file built from those boletos. It then verifies the
 * new lot in a transaction, calls the write-off endpoint, polls until the lot reads finished, and
 * checks that both parcels ended in a paid situation.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.service.ProcessaPagamentoLoteService;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Two jobs that the AISE web services (their stand-in, started here on a free port over this
 * database) do for the program: printing a report, whose PDF holds what was asked, and importing
 * a bank return file, whose detail lines become a payment lot that the write-off job pays.
 */
class AiseRelatorioArquivoRetornoTest extends AiseStandInTest {

    /**
     * Keys shared by the seed rows of the return-file test. EXERCICIO is the current year, so the
     * dates built from LocalDate.now() fall inside it. BANCO is both the bank row's key and the
     * three-digit code written into the file header ("947" through %03d).
     */
    private static final long ENTIDADE = 9471, EXERCICIO = LocalDate.now().getYear(), BANCO = 947, DIVIDA = 94;

    /**
     * Called directly, outside HTTP, to verify the imported lot before the write-off endpoint is
     * hit.
     */
    @Autowired
    private ProcessaPagamentoLoteService processaPagamentoLoteService;
    /**
     * Gives verificarLote a transaction of its own, because the test method runs without one.
     */
    @Autowired
    private TransactionTemplate transacao;

    @Test
    void relatorioTrazONumeroOFiltroEOsParametrosEnviados() throws Exception {
        // Report number, filter and parameter string; the PDF text check below expects each of
        // them back verbatim.
        Map<String, Object> pedido = Map.of("relatorio", 4711, "filtro", "cadastrogeral = 123", "listParametros", "EXERCICIO=2026;ENTIDADE=1");

        // The bearer header for user caixa-retorno comes from the base class helper.
        ResponseEntity<byte[]> resposta = rest.exchange("/api/relatorios/imprimir", HttpMethod.POST, new HttpEntity<>(pedido, autenticado("caixa-retorno")), byte[].class);

        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Try-with-resources closes the loaded PDDocument once its text has been extracted.
        try (PDDocument pdf = PDDocument.load(resposta.getBody())) {
            // "modulo: 05" is not in the request map, so it is added on the way to the report
            // service.
            assertThat(new PDFTextStripper().getText(pdf)).contains("Relatório 4711", "filtro: cadastrogeral = 123",
                    "listParametros: EXERCICIO=2026;ENTIDADE=1", "modulo: 05");
        }
    }

    @Test
    void arquivoRetornoDeDuasLinhasViraLoteQueABaixaPaga() throws Exception {
        // The return file's convênio belongs to the principal entidade, so this one takes that place.
        jdbc.update("update entidade set entidadeprincipal = 'N' where entidadeprincipal = 'S'");
        jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, 'Municipio Retorno', 'S')", ENTIDADE);
        // "on conflict do nothing" lets these message types coexist with rows already present from
        // other runs, instead of failing the insert.
        jdbc.update("insert into tribtipomensagem (tipomensagem, descricao, classificacao, permiteconcederdesconto, permitecorrecaonossonumero, permitepagoamenor)"
                + " values (1, 'Erro', 'E', 'N', 'N', 'N'), (2, 'Pago', 'P', 'N', 'N', 'N'), (11, 'Validado', 'V', 'N', 'N', 'N'),"
                + " (13, 'Importado', 'I', 'N', 'N', 'N'), (19, 'Pago a menor', 'E', 'S', 'N', 'S') on conflict do nothing");
        // One situation of type 1 and one of type 2. The parcels start in 9471 (type 1), and the
        // final assertion expects type 2 after the write-off.
        jdbc.update("insert into tribsituacaoparcela (situacaoparcela, descricao, sigla, tiposituacaoparcela) values (9471, 'Aberto', 'AB', 1), (9472, 'Pago', 'PG', 2)");
        jdbc.update("insert into tribformacorrecao (formacorrecao, descricao, tipocorrecao, agregaaojuros, agregaaovalordoprincipal, convertemoeda) values (9471, 'Vencimento', 'V', 'N', 'N', 'N')");
        jdbc.update("insert into tribguiarecolhimento (idkey, guiarecolhimento, entidade, exercicio, descricao) values (9471, ?, ?, ?, 'Taxa')", DIVIDA, ENTIDADE, EXERCICIO);
        jdbc.update("insert into banco (banco, descricao) values (?, 'Banco Retorno')", BANCO);
        jdbc.update("insert into contabancaria (id, entidade, contabancaria, descricao) values (9471, ?, 7, 'Arrecadação')", ENTIDADE);
        // Inserted only when no file model 1 exists for module 05, so an existing row is reused.
        // The convênio's modeloarquivoretorno = 1 points at it.
        jdbc.update("insert into modeloarquivo (idkey, modulo, modeloarquivo, descricao) select 9471, '05', 1, 'Febraban'"
                + " where not exists (select 1 from modeloarquivo where modulo = '05' and modeloarquivo = 1)");
        // The numeroconvenio '9471' is the value placed in the first 20-character field of the
        // file header. Every tolerance and discount limit is set to zero.
        jdbc.update("insert into tribconvenio (id, entidade, convenio, descricao, banco, contabancaria, tipocodigobarras, maximadiferencavalor, maximadiferencapercentual,"
                + " descontomaximopermitido, numeroconvenio, modulo, modeloarquivoretorno) values (9471, ?, 9471, 'Convenio', ?, 7, 1, 0, 0, 0, '9471', '05', 1)", ENTIDADE, BANCO);
        jdbc.update("insert into tribmodelobloqueto (modelobloqueto, entidade, descricao, idconvenio) values (9471, ?, 'Modelo', 9471)", ENTIDADE);
        jdbc.update("insert into pessoa (pessoa, nome) values (9471, 'Contribuinte')");
        // Header, two detail lines and trailer are each 150 characters: header 2+20+20+3+105,
        // trailer 22+128, detail 1+20+8+8+44+12+7+8+42. boleto(n) is called only here, after the
        // pessoa 9471 row its inserts refer to.
        String arquivo = "A2" + String.format("%-20s%-20s%03d", "9471", "Prefeitura", BANCO) + " ".repeat(105) + "\n"
                + boleto(1) + boleto(2) + "Z000004000000000020000" + " ".repeat(128) + "\n";
        LinkedMultiValueMap<String, Object> formulario = new LinkedMultiValueMap<>();
        // The anonymous subclass gives the part a filename, which a plain ByteArrayResource lacks.
        // That is what makes the multipart writer send it as a file named "file".
        formulario.add("file", new ByteArrayResource(arquivo.getBytes()) {
            @Override
            public String getFilename() {
                return "retorno.ret";
            }
        });
        HttpHeaders headers = autenticado("caixa-retorno");
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        ResponseEntity<Map> resposta = rest.exchange("/api/pagamento-lotes/importar-arquivo-retorno", HttpMethod.POST, new HttpEntity<>(formulario, headers), Map.class);

        assertThat(resposta.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The body is a raw Map, so the list under "lotesgerados" is cast unchecked and its first
        // lot taken. Its count 2 and value 200.0 match two boletos of 100.00.
        Map<String, Object> lote = ((List<Map<String, Object>>) resposta.getBody().get("lotesgerados")).get(0);
        assertThat(lote).containsEntry("quantidadepagamentos", 2).containsEntry("valor", 200.0);
        long numero = ((Number) lote.get("lote")).longValue();
        // Ordered by sequenciaarquivo, the detail rows carry the nosso número seeded for each line
        // in file order: NN947001 for n = 1, then NN947002.
        assertThat(jdbc.queryForList("select nossonumero from tribbaixaautomaticadetalhe where entidade = ? and exercicio = ? and lote = ? order by sequenciaarquivo",
                String.class, ENTIDADE, EXERCICIO, numero)).containsExactly("NN947001", "NN947002");

        // Verification runs before the baixar call, within the template's transaction.
        transacao.execute(status -> processaPagamentoLoteService.verificarLote(ENTIDADE, EXERCICIO, numero));
        // Entidade, exercício and lote fill the {e}/{x}/{l} path variables in that order.
        assertThat(rest.exchange("/api/pagamento-lotes/{e}/{x}/{l}/baixar", HttpMethod.POST, new HttpEntity<>(autenticado("caixa-retorno")), String.class, ENTIDADE, EXERCICIO, numero)
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        // Polls up to 100 times at 200 ms, about 20 s, until situacaolote reads "F". "F".equals
        // tolerates a null column. The loop stops either way, and the assertion that follows fails
        // if the parcels were not paid.
        for (int i = 0; i < 100 && !"F".equals(jdbc.queryForObject("select situacaolote from tribpagamentolote where entidade = ? and exercicio = ? and lote = ?",
                String.class, ENTIDADE, EXERCICIO, numero)); i++) {
            Thread.sleep(200);
        }
        // both parcels paid: in a situation of type 2 (Pago)
        assertThat(jdbc.queryForList("select s.tiposituacaoparcela from tribdebitoparcela p join tribsituacaoparcela s on s.situacaoparcela = p.situacaodebito"
                + " where p.entidade = ?", Long.class, ENTIDADE)).containsExactly(2L, 2L);
    }

    /** A cadastro with one open parcel of 100.00, its boleto with a bar code, and the return file's detail line paying it. */
    private String boleto(long n) {
        // For n = 1 this gives 947001. The same number keys the cadastro, débito, receita row and
        // bloqueto of that boleto.
        long cadastro = 947000 + n;
        // The bar code is "816" followed by the cadastro zero-padded to 41 digits, 44 characters
        // in all. hoje is yyyyMMdd from BASIC_ISO_DATE.
        String codigoBarras = String.format("816%041d", cadastro), hoje = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, exclusaologica, pessoa) values (?, 2, ?, 'N', 9471)", cadastro, cadastro);
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido,"
                + " parcelado, reparcelado, datalancamento) values (?, ?, ?, 2, ?, ?, 0, 9471, 'S', 'N', 'N', ?)", cadastro, ENTIDADE, EXERCICIO, cadastro, DIVIDA, Date.valueOf(LocalDate.now()));
        // Parcel 1 falls due a month from today, in the open situation 9471.
        jdbc.update("insert into tribdebitoparcela (entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento, situacaolegal,"
                + " situacaodebito) values (?, ?, 2, ?, ?, 0, 1, ?, 0, 9471)", ENTIDADE, EXERCICIO, cadastro, DIVIDA, Date.valueOf(LocalDate.now().plusMonths(1)));
        jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela,"
                + " receita, valor) values (?, ?, ?, 2, ?, ?, 0, 1, 'TX1', 100.00)", cadastro, ENTIDADE, EXERCICIO, cadastro, DIVIDA);
        // The nosso número is "NN94700" + n, so n = 1 yields NN947001. From n = 10 the string
        // grows a character (NN9470010).
        jdbc.update("insert into tribbloqueto (idkey, entidade, exerciciobloqueto, bloqueto, pessoa, tipocadastro, cadastrogeral, modelobloqueto, nossonumero, codigobarras,"
                + " datavencimento, dataemissao, valorprincipal, valorjuros, valormulta, valorcorrecao, valordesconto, pago) values (?, ?, ?, ?, 9471, 2, ?, 9471, ?, ?, ?, ?, 100.00, 0, 0, 0, 0, 'N')",
                cadastro, ENTIDADE, EXERCICIO, cadastro, cadastro, "NN94700" + n, codigoBarras, Date.valueOf(LocalDate.now().plusMonths(1)), Date.valueOf(LocalDate.now()));
        // Links the bloqueto to the parcel's receita row (same key as the cadastro) for 100.00 of
        // principal, with every other component at zero.
        jdbc.update("insert into tribbloquetodebito (entidade, exerciciobloqueto, bloqueto, iddebitoparcelareceita, valorprincipal, valorjuros, valormulta, valorcorrecao,"
                + " valordescontoprincipal, valordescontojuros, valordescontomulta, valordescontocorrecao) values (?, ?, ?, ?, 100.00, 0, 0, 0, 0, 0, 0, 0)", ENTIDADE, EXERCICIO, cadastro, cadastro);
        // The detail line carries the filler "0001", today twice, the 44-character bar code, fixed
        // numeric fields and finally n zero-padded to 8 digits.
        return "G" + String.format("%-20s", "0001") + hoje + hoje + codigoBarras + "000000010000" + "0000000" + String.format("%08d", n) + " ".repeat(42) + "\n";
    }
}
