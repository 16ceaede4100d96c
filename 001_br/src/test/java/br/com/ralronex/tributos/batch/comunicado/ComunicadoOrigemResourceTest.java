/*
 * Each test seeds a pessoa, a cadastro geral and its proprietário from a per-test unico. It builds
 * the origin through DividaAtivaFeita or the calculation endpoint, then requests the comunicado
 * over HTTP and checks the finished job's rows. Two tests first register a running execution of
 * the comunicado job with a negative parameter, and they expect a request whose identifier matches
 * it to be refused. That execution is stopped in finally. geraUmComunicadoCadastro reads the
 * comunicado's key from the job parameters and checks origem and the single cadastro row.
 */
package br.com.ralronex.tributos.batch.comunicado;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.Chamadas;
import br.com.ralronex.tributos.DividaAtivaFeita;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.enums.OrigemComunicado;
import br.com.ralronex.tributos.service.ContextService;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The comunicados of a consulta de débito, a livro of dívida ativa, a CDA lot and a simulated
 * calculation, each origin made through its own endpoint over one cadastro's overdue debt (or
 * formula), and each comunicado started by POST /api/comunicados/gerar/{origem}: the job writes
 * one comunicado cadastro for the one cadastro its origin holds.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ComunicadoOrigemResourceTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ContextService contextService;
    @Autowired
    private JobExplorer jobExplorer;
    @Autowired
    private JobRepository jobRepository;

    /**
     * EXERCICIO is the current calendar year. VENCIMENTO is three months and two days before
     * today, so the parcela is at least three whole months overdue when the endpoints run.
     */
    private static final long EXERCICIO = LocalDate.now().getYear();
    private static final LocalDate VENCIMENTO = LocalDate.now().minusMonths(3).minusDays(2);

    private long unico;
    private long pessoa;
    private long idCadastro;
    private long cadastroGeral;
    private Long entidade;
    private DividaAtivaFeita divida;

    @BeforeEach
    void umCadastroComPessoa() {
        // nanoTime modulo a hundred million gives unico; pessoa, cadastro idkey and cadastro geral
        // each add it to their own hundred-million base.
        unico = System.nanoTime() % 100_000_000L;
        pessoa = 820_000_000L + unico;
        idCadastro = 620_000_000L + unico;
        cadastroGeral = 720_000_000L + unico;
        // Entity 9700 is inserted as principal only when none exists; after that, whatever the
        // context service reports is used.
        if (contextService.getEntidadePrincipal() == null) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (9700, 'Município Teste', 'S')");
        }
        entidade = contextService.getEntidadePrincipal();
        Chamadas.preparaAcrescimos(jdbc, entidade, EXERCICIO, unico);
        // DividaAtivaFeita receives this test's unico, so its guia, debt and lot rows tie to the
        // same cadastro geral seeded below.
        divida = new DividaAtivaFeita(rest, jdbc, jobExplorer, entidade, EXERCICIO, unico, cadastroGeral, VENCIMENTO);
        jdbc.update("insert into pessoa (pessoa, nome, cnpj_cpf) values (?, 'Contribuinte Comunicado', '52998224725')", pessoa);
        // The proprietário row reuses idCadastro as its own key and is marked principal; it links
        // the pessoa to the cadastro, and geraUmComunicadoCadastro expects that pessoa.
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, pessoa, exclusaologica) values (?, 1, ?, ?, 'N')", idCadastro, cadastroGeral, pessoa);
        jdbc.update("insert into tribproprietario (idkey, tribcadastrogeral_idkey, pessoa, principal, coresponsavelprincipal) values (?, ?, ?, 'S', 'S')",
                idCadastro, idCadastro, pessoa);
    }

    @Test
    void deUmaConsultaDeDebito() throws Exception {
        divida.parcelaVencida();
        rest.postForObject("/api/consulta-debito", new HttpEntity<>(Map.of("tipoAgrupamento", "DETALHADO", "cadastroGeral", String.valueOf(cadastroGeral)),
                Chamadas.autenticado("maria")), String.class);
        // The consulta is found through the job parameter filtro, whose JSON text holds the
        // cadastro geral in quotes, as sent above.
        String consulta = divida.feito("select c.id, c.job_execution_id from consultadebito c join trib_job_execution_params p on p.job_execution_id = c.job_execution_id"
                + " where p.key_name = 'filtro' and p.string_val like ?", "%\"" + cadastroGeral + "\"%");
        // While the comunicado of another consulta runs, that consulta is refused and this one starts.
        JobExecution outra = emExecucao(JobType.COMUNICADO_DEBITO, "idConsultaDebito");
        try {
            // The identifier id -unico matches the idConsultaDebito parameter of the running
            // execution, so the endpoint answers 400 with the duplicate-job message.
            recusado(OrigemComunicado.CONSULTA_DEBITO, Map.of("id", String.valueOf(-unico), "exercicio", EXERCICIO), "Já existe uma job com estes parâmetros.");
            // exercicio as a JSON number, as a client sends it
            geraUmComunicadoCadastro(OrigemComunicado.CONSULTA_DEBITO, Map.of("id", consulta, "exercicio", EXERCICIO));
        } finally {
            // Stopping the execution in finally means a failed assertion cannot leave a running
            // job that blocks later tests.
            para(outra);
        }
    }

    private JobExecution emExecucao(JobType tipo, String parametro) throws Exception {
        // Creates a real execution in the repository with one long parameter, -unico, which is
        // negative unlike the keys seeded for the test. The start time and the update make it read
        // as in progress.
        JobExecution execucao = jobRepository.createJobExecution(tipo.getTipo(), new JobParametersBuilder().addLong(parametro, -unico).toJobParameters());
        execucao.setStartTime(new Date());
        jobRepository.update(execucao);
        return execucao;
    }

    private void recusado(OrigemComunicado origem, Map<String, Object> identificador, String mensagem) throws Exception {
        // Only the status and the message field of the body are checked; tipoNotificacao id 0 is
        // sent just as in a full request.
        ResponseEntity<Map> recusado = rest.postForEntity("/api/comunicados/gerar/" + origem, new HttpEntity<>(Map.of("identificador", identificador,
                "tipoNotificacao", Map.of("id", 0)), Chamadas.autenticado("maria")), Map.class);
        assertThat(recusado.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(recusado.getBody()).containsEntry("message", mensagem);
    }

    private void para(JobExecution execucao) {
        // The STOPPED status and the end time, saved through the repository, end the execution so
        // it no longer counts as running.
        execucao.setStatus(BatchStatus.STOPPED);
        execucao.setEndTime(new Date());
        jobRepository.update(execucao);
    }

    /**
     * The livro's comunicado, then that of a CDA lot over the livro's parcela, whose certidões are
     * generated, as the comunicado reads only a lot in CERTIDAO_GERADA.
     */
    @Test
    void deUmLivroDeDividaAtivaEDeUmLoteDeCdaDoSeuDebito() throws Exception {
        divida.parcelaVencida();
        // The LIVRO_DA identifier sends entidade and exercicio as strings, whereas the consulta
        // sends exercicio as a number.
        geraUmComunicadoCadastro(OrigemComunicado.LIVRO_DA, Map.of("livro", divida.livro(), "entidade", String.valueOf(entidade), "exercicio", String.valueOf(EXERCICIO)));

        String lote = divida.loteComCertidoes();
        JobExecution outra = emExecucao(JobType.COMUNICADO_GERACAO_CDA, "idLoteSimulacao");
        try {
            // The expected message here reads "um job", while the consulta's reads "uma job"; each
            // assertion compares its text exactly.
            recusado(OrigemComunicado.GERACAO_CDA, Map.of("idLoteSimulacao", String.valueOf(-unico)), "Já existe um job com estes parâmetros.");
            geraUmComunicadoCadastro(OrigemComunicado.GERACAO_CDA, Map.of("idLoteSimulacao", lote));
        } finally {
            para(outra);
        }
    }

    @Test
    void deUmaSimulacaoDeCalculo() throws Exception {
        // The calculation rows use idCadastro as every key and the fixed exercício 2093, apart
        // from EXERCICIO.
        jdbc.update("insert into tribguiarecolhimento (idkey, entidade, exercicio, guiarecolhimento, descricao, tipoguiarecolhimento, tipocadastro,"
                + " constituido, permitelancarvalorzero, verificaformapagamentodiferenciada, valorminimodebito, valorminimoparcela, numerominimoparcela)"
                + " values (?, ?, 2093, ?, 'IPTU', 'I', 1, 'N', 'N', 'N', 0, 0, 0)", idCadastro, entidade, idCadastro);
        jdbc.update("insert into tribreceita (id, entidade, exercicio, receita, descricao) values (?, ?, 2093, ?, 'Imposto predial')", idCadastro, entidade, "I" + unico);
        jdbc.update("insert into calculotributo (id, entidade, exercicio, tipo, iddivida, idtributo, identificadorresultado, salvaaliquotacalculo)"
                + " values (?, ?, 2093, 'GERAL', ?, ?, 'valor', false)", idCadastro, entidade, idCadastro, idCadastro);
        // The script computes valor as areatotalconstruida * 2, so with the 100 written below, the
        // simulated value is 200.
        jdbc.update("insert into calculotributoscript (id, identificador, tipo, expressao, obrigatorio, idcalculotributo)"
                + " values (?, 'valor', 'EXPRESSAO', 'cadastro.areatotalconstruida * 2', true, ?)", idCadastro, idCadastro);
        jdbc.update("insert into tribcadastroimobiliario (tribcadastrogeral_idkey, areatotalconstruida) values (?, 100)", idCadastro);
        // dividas lists the guia's idkey, idCadastro. filtroCadastro names the cadastro whose
        // comunicado is checked later.
        rest.postForObject("/api/calculo", new HttpEntity<>(Map.of("ano", 2093, "tipoDivida", "I", "dividas", List.of(idCadastro), "tipo", "GERAL",
                "filtroCadastro", String.valueOf(cadastroGeral)), Chamadas.autenticado("maria")), String.class);
        // Waits for the calculo row to carry its simulation job, and for that job to complete.
        String calculo = divida.feito("select id, idjobsimulacao from calculo where filtrocadastro = ? and idjobsimulacao is not null", String.valueOf(cadastroGeral));
        geraUmComunicadoCadastro(OrigemComunicado.SIMULACAO_CALCULO, Map.of("idCalculo", calculo));
    }

    private void geraUmComunicadoCadastro(OrigemComunicado origem, Map<String, Object> identificador) throws Exception {
        HttpHeaders headers = Chamadas.autenticado("maria");
        Map<String, Object> pedido = Map.of("identificador", identificador, "tipoNotificacao", Map.of("id", 0), "descricao", "Comunicado de " + origem,
                "dataGeracao", LocalDate.now().toString(), "dataValidade", LocalDate.now().plusDays(30).toString(), "usuario", "maria");
        // The endpoint answers with the job execution id, which aguardaFim polls.
        Long id = rest.postForObject("/api/comunicados/gerar/" + origem, new HttpEntity<>(pedido, headers), Long.class);

        JobExecution execucao = Chamadas.aguardaFim(jobExplorer, id);
        assertThat(execucao.getStatus()).isEqualTo(BatchStatus.COMPLETED);
        // The comunicado's composite key comes from the job parameters entidade,
        // exercicioComunicado and idComunicado; both tables below are queried by that key.
        Object[] comunicado = {execucao.getJobParameters().getLong("entidade"), execucao.getJobParameters().getLong("exercicioComunicado"),
                execucao.getJobParameters().getLong("idComunicado")};
        assertThat(jdbc.queryForObject("select origem from tribcomunicado where entidade = ? and exercicio = ? and idcomunicado = ?", String.class, comunicado))
                .isEqualTo(origem.name());
        List<Map<String, Object>> cadastros = jdbc.queryForList("select pessoa, cadastrogeral from tribcomunicadocadastro"
                + " where entidade = ? and exercicio = ? and idcomunicado = ?", comunicado);
        // The job must write exactly one cadastro row, holding the seeded pessoa and cadastro
        // geral.
        assertThat(cadastros).hasSize(1);
        assertThat(((Number) cadastros.get(0).get("pessoa")).longValue()).isEqualTo(pessoa);
        assertThat(((Number) cadastros.get(0).get("cadastrogeral")).longValue()).isEqualTo(cadastroGeral);
    }
}
