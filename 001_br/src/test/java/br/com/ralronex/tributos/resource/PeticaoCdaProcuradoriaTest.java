/*
 * Checks two outputs of the CDA flow against the AISE report service set up by the base class. It
 * prints one CDA and then sends a petição lot to the attorney's office. A CDA is first built
 * through the endpoints by the DividaAtivaFeita steps, on a town, person and cadastro inserted by
 * SQL. Its print is read back as PDF text and checked for the report number and filter. A petição
 * document, its link to the CDA, a lot and a lot item are then inserted by SQL. The lot endpoint
 * starts the job; the test waits for the job to finish and looks for a stored PDF with both
 * reports in order.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.Chamadas;
import br.com.ralronex.tributos.DividaAtivaFeita;
import br.com.ralronex.tributos.service.ContextService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * A CDA made through the program's endpoints (livro, CDA lot, certidões) printed by the AISE
 * report service; then a petição over it (petições and their lots come from outside the
 * program, so by SQL) sent to the attorney's office by the job of POST /api/envio-peticoes/lote:
 * the petição and its CDA printed into one stored PDF, and the petição marked as sent.
 */
class PeticaoCdaProcuradoriaTest extends AiseStandInTest {

    /**
     * Taken once when the class loads; every row and filter in the test uses this year.
     */
    private static final long EXERCICIO = LocalDate.now().getYear();

    @Autowired
    private ContextService contextService;
    @Autowired
    private JobExplorer jobExplorer;
    @Value("${arquivos.diretorio:${java.io.tmpdir}/arquivos}")
    private File arquivos;

    @Test
    void cdaImpressaEPeticaoDoLoteEnviadaAProcuradoria() throws Exception {
        // unico is below 100,000,000, so each offset gives its own range: unico 12345678 gives
        // pessoa 842345678, idCadastro 642345678 and cadastroGeral 742345678.
        long unico = System.nanoTime() % 100_000_000L, pessoa = 830_000_000L + unico, idCadastro = 630_000_000L + unico, cadastroGeral = 730_000_000L + unico;
        if (contextService.getEntidadePrincipal() == null) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (9700, 'Município Teste', 'S')");
        }
        long entidade = contextService.getEntidadePrincipal();
        Chamadas.preparaAcrescimos(jdbc, entidade, EXERCICIO, unico);
        jdbc.update("insert into pessoa (pessoa, nome, cnpj_cpf) values (?, 'Contribuinte Petição', '52998224725')", pessoa);
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, pessoa, exclusaologica) values (?, 1, ?, ?, 'N')", idCadastro, cadastroGeral, pessoa);
        // The owner row reuses idCadastro both as its own key and as the link to the cadastro.
        jdbc.update("insert into tribproprietario (idkey, tribcadastrogeral_idkey, pessoa, principal, coresponsavelprincipal) values (?, ?, ?, 'S', 'S')", idCadastro, idCadastro, pessoa);
        // The three calls below run in this order on the same helper, leaving one CDA (tipo 26)
        // for the cadastro.
        DividaAtivaFeita divida = new DividaAtivaFeita(rest, jdbc, jobExplorer, entidade, EXERCICIO, unico, cadastroGeral, LocalDate.now().minusMonths(3));
        divida.parcelaVencida();
        divida.livro();
        divida.loteComCertidoes();
        // queryForMap needs exactly one matching row, so a second CDA for this cadastro would fail
        // here.
        Map<String, Object> cda = jdbc.queryForMap("select idkey, documento from tribdocumento where tipodocumento = 26 and tribcadastrogeral_idkey = ?", idCadastro);
        // the town's reports of the CDA (26) and the petição (27)
        jdbc.update("insert into relatorio (modulo, tiporelatorio, relatorio, descricao) values ('05', 'S', 9426, 'CDA'), ('05', 'S', 9427, 'Petição') on conflict do nothing");
        jdbc.update("insert into tribdocumentotipo (tipodocumento, descricao) values (27, 'Petição') on conflict do nothing");
        // relatorio becomes tipodocumento + 9400, so type 26 points to report 9426 and type 27 to
        // report 9427, the rows inserted just above.
        jdbc.update("update tribdocumentotipo set modulo = '05', tiporelatorio = 'S', relatorio = tipodocumento + 9400 where tipodocumento in (26, 27)");
        // This filter text is expected inside both the printed CDA and the sent PDF.
        String filtroCda = "td.Exercicio = " + EXERCICIO + " and td.Documento = " + cda.get("documento");

        ResponseEntity<byte[]> impressa = rest.exchange("/api/certidoes-divida-ativa/{id}/imprimir", HttpMethod.GET, new HttpEntity<>(autenticado("maria")), byte[].class, cda.get("idkey"));

        assertThat(impressa.getStatusCode()).isEqualTo(HttpStatus.OK);
        try (PDDocument pdf = PDDocument.load(impressa.getBody())) {
            // The expected text has two spaces after "filtro:", as the report output prints it.
            assertThat(new PDFTextStripper().getText(pdf)).contains("Relatório 9426", "filtro:  " + filtroCda, "listParametros: ");
        }

        long peticao = 640_000_000L + unico, lote = 650_000_000L + unico;
        // The insert copies entidade, exercicio and the key from tribentidadetributacao; if no row
        // matches the town and year, no petição is created and the checks below fail.
        jdbc.update("insert into tribdocumento (idkey, entidade, exercicio, tipodocumento, documento, dataemissao, tipocadastro, cadastrogeral, tribcadastrogeral_idkey, pessoa,"
                + " cancelado, enviadoprocuradoria, tribentidadetributacao_idkey) select ?, entidade, exercicio, 27, ?, current_date, 1, ?, ?, ?, 'N', false, idkey"
                + " from tribentidadetributacao where entidade = ? and exercicio = ?", peticao, unico, cadastroGeral, idCadastro, pessoa, entidade, EXERCICIO);
        jdbc.update("insert into tribdocumentopeticaocda (idpeticao, idcertidaodividaativa) values (?, ?)", peticao, cda.get("idkey"));
        jdbc.update("insert into triblotepeticao (id, datasimulacao, filtro, situacao) values (?, current_date, 'cadastro', 'SIMULACAO_GERADA')", lote);
        // The item reuses the lot's value as its own id; the two sit in different tables.
        jdbc.update("insert into triblotepeticaoitem (id, sequencia, idlotepeticao, iddocumento) values (?, 1, ?, ?)", lote, lote, peticao);
        long inicio = System.currentTimeMillis() - 1000;

        assertThat(rest.postForEntity("/api/envio-peticoes/lote/{id}", new HttpEntity<>(autenticado("maria")), String.class, lote).getStatusCode()).isEqualTo(HttpStatus.OK);

        // Takes the latest instance of the job by name, which assumes no other launch of that job
        // runs at the same time.
        Long execucao = jobExplorer.getLastJobExecution(jobExplorer.getLastJobInstance("enviaLotePeticaoProcuradoria")).getId();
        assertThat(Chamadas.aguardaFim(jobExplorer, execucao).getStatus()).isEqualTo(BatchStatus.COMPLETED);
        assertThat(jdbc.queryForObject("select enviadoprocuradoria from tribdocumento where idkey = ?", Boolean.class, peticao)).isTrue();
        // the PDF stored and sent: the petição's report, then its CDA's
        List<String> enviados = new ArrayList<>();
        try (Stream<Path> guardados = Files.walk(arquivos.toPath())) {
            // Only files written since inicio are read, which skips PDFs left by other tests or
            // runs.
            for (Path arquivo : guardados.filter(a -> a.toFile().isFile() && a.toFile().lastModified() >= inicio).toList()) {
                try (PDDocument pdf = PDDocument.load(arquivo.toFile())) {
                    enviados.add(new PDFTextStripper().getText(pdf));
                }
            }
        }
        // containsSubsequence requires the petição report first and the CDA report after it. The
        // trailing space after unico keeps, for example, documento 12 from matching 123.
        assertThat(enviados).anySatisfy(texto -> assertThat(texto).containsSubsequence("Relatório 9427", "td.Documento = " + unico + " ", "Relatório 9426", filtroCda));
    }
}
