/*
 * Seeds a pessoa, an imobiliário cadastro geral and a tipo de notificação from one unico. It calls
 * GerarComunicadoManualService directly with a filter on that cadastro geral. It then locates the
 * execution by scanning the manual job's instances for a filtroUtilizado that names the cadastro,
 * and waits for it to finish. Finally it checks the batch tables, the comunicado row and the
 * single comunicado cadastro against the seeded values.
 */
package br.com.ralronex.tributos.batch.comunicado.manual;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.calculo.domain.Operador;
import br.com.ralronex.tributos.calculo.dto.CalculoGeracaoLoteFiltroDTO;
import br.com.ralronex.tributos.calculo.dto.CampoDetalheDTO;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoNotificacaoComunicado;
import br.com.ralronex.tributos.domain.camposdinamicos.TipoCampo;
import br.com.ralronex.tributos.dto.SituacaoComunicadoCadastro;
import br.com.ralronex.tributos.dto.comunicado.GerarComunicadoRequest;
import br.com.ralronex.tributos.enums.comunicado.TipoComunicadoGeracaoManual;
import br.com.ralronex.tributos.service.ContextService;
import br.com.ralronex.tributos.service.comunicado.GerarComunicadoManualService;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The manual comunicado job end to end, started as ComunicadoResource POST /gerar starts it: one
 * cadastro matches the filter, so the job writes one ComunicadoCadastro ready to print and links
 * the comunicado to its execution, recorded in the TRIB_ batch tables.
 */
@SpringBootTest
class ComunicadoManualBatchJobTest {

    @Autowired
    private GerarComunicadoManualService gerarComunicadoManualService;
    @Autowired
    private ContextService contextService;
    @Autowired
    private JobExplorer jobExplorer;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void geraUmCadastroProntoParaImpressaoPorCadastroFiltrado() throws Exception {
        // unico is the clock in milliseconds modulo a billion; the pessoa, cadastro geral,
        // notificação and cadastro idkey each add it to their own base.
        long unico = System.currentTimeMillis() % 1_000_000_000L;
        long pessoa = 800_000_000L + unico;
        long cadastroGeral = 700_000_000L + unico;
        long tipoNotificacao = 900_000_000L + unico;

        // Entity 9_001 is inserted as principal only when the context service finds none.
        if (contextService.getEntidadePrincipal() == null) {
            jdbc.update("insert into entidade (entidade, nome, entidadeprincipal) values (?, ?, 'S')", 9_001L, "Município Teste");
        }
        jdbc.update("insert into pessoa (pessoa, nome) values (?, ?)", pessoa, "Contribuinte Comunicado");
        // The idkey is 600_000_000 + unico, and tipocadastro is the IMOBILIARIO value, matching
        // the CADASTRO_IMOBILIARIO kind set in the request.
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, pessoa, exclusaologica) values (?, ?, ?, ?, 'N')",
                600_000_000L + unico, TipoCadastro.IMOBILIARIO.getValue(), cadastroGeral, pessoa);
        jdbc.update("insert into tribtiponotificacao (tiponotificacao, descricao) values (?, ?)", tipoNotificacao, "Notificação");

        gerarComunicadoManualService.gerarComunicadoManual(request(cadastroGeral, tipoNotificacao));

        // If no execution's filter names the cadastro yet, orElseThrow in execucaoDoFiltro throws
        // NoSuchElementException and the test fails at once.
        JobExecution execucao = aguardaFim(execucaoDoFiltro(cadastroGeral));
        assertThat(execucao.getStatus()).isEqualTo(BatchStatus.COMPLETED);
        // Both the batch status and the exit code must be COMPLETED.
        assertThat(execucao.getExitStatus().getExitCode()).isEqualTo(ExitStatus.COMPLETED.getExitCode());

        // The job is recorded in the TRIB_ tables, with the step's one write.
        assertThat(jdbc.queryForObject("select i.job_name from TRIB_JOB_EXECUTION e join TRIB_JOB_INSTANCE i"
                + " on i.job_instance_id = e.job_instance_id where e.job_execution_id = ? and e.status = 'COMPLETED'",
                String.class, execucao.getId())).isEqualTo(JobType.COMUNICADO_GERACAO_MANUAL.getTipo());
        // queryForObject needs exactly one step row for the execution, and its write_count of 1 is
        // the one filtered cadastro.
        assertThat(jdbc.queryForObject("select write_count from TRIB_STEP_EXECUTION where job_execution_id = ?",
                Integer.class, execucao.getId())).isEqualTo(1);

        // The comunicado's key is read back from the execution's job parameters.
        Long entidade = execucao.getJobParameters().getLong("entidade");
        Long exercicio = execucao.getJobParameters().getLong("exercicioComunicado");
        Long idComunicado = execucao.getJobParameters().getLong("idComunicado");

        Map<String, Object> comunicado = jdbc.queryForMap("select origem, idjobcomunicado from tribcomunicado"
                + " where entidade = ? and exercicio = ? and idcomunicado = ?", entidade, exercicio, idComunicado);
        assertThat(comunicado.get("origem")).isEqualTo("GERACAO_MANUAL");
        // idjobcomunicado must equal this execution's id.
        assertThat(((Number) comunicado.get("idjobcomunicado")).longValue()).isEqualTo(execucao.getId());

        List<Map<String, Object>> cadastros = jdbc.queryForList("select sequencia, pessoa, tipocadastro, cadastrogeral,"
                + " situacao, descricaosituacao from tribcomunicadocadastro"
                + " where entidade = ? and exercicio = ? and idcomunicado = ?", entidade, exercicio, idComunicado);
        assertThat(cadastros).hasSize(1);
        Map<String, Object> cadastro = cadastros.get(0);
        assertThat(((Number) cadastro.get("sequencia")).longValue()).isEqualTo(1L);
        assertThat(((Number) cadastro.get("pessoa")).longValue()).isEqualTo(pessoa);
        assertThat(((Number) cadastro.get("tipocadastro")).longValue()).isEqualTo(TipoCadastro.IMOBILIARIO.getValue());
        assertThat(((Number) cadastro.get("cadastrogeral")).longValue()).isEqualTo(cadastroGeral);
        // situacao is compared with the enum's ordinal and descricaosituacao with its description,
        // so reordering SituacaoComunicadoCadastro changes the expected number.
        assertThat(((Number) cadastro.get("situacao")).intValue()).isEqualTo(SituacaoComunicadoCadastro.PRONTO_PARA_IMPRESSAO.ordinal());
        assertThat(cadastro.get("descricaosituacao")).isEqualTo(SituacaoComunicadoCadastro.PRONTO_PARA_IMPRESSAO.getDescricao());
    }

    private static GerarComunicadoRequest request(long cadastroGeral, long tipoNotificacao) {
        // The field cadastrogeral of table tribcadastrogeral, typed INTEIRO. Combined with IGUAL
        // and the cadastro's number, it forms the filter that execucaoDoFiltro finds as =
        // 'number'.
        CampoDetalheDTO campo = new CampoDetalheDTO("cadastrogeral", "Código do Cadastro", TipoCampo.INTEIRO, "tribcadastrogeral");
        CalculoGeracaoLoteFiltroDTO filtro = new CalculoGeracaoLoteFiltroDTO();
        filtro.setCampo(campo);
        filtro.setOperador(Operador.IGUAL);
        filtro.setValor(String.valueOf(cadastroGeral));

        TipoNotificacaoComunicado tipo = new TipoNotificacaoComunicado();
        tipo.setId(tipoNotificacao);

        GerarComunicadoRequest request = new GerarComunicadoRequest();
        request.setDescricao("Comunicado manual");
        request.setDataGeracao(LocalDate.now());
        request.setDataValidade(LocalDate.now().plusDays(30));
        request.setUsuario("maria");
        request.setTipoNotificacao(tipo);
        request.setFiltrosCamposDinamicos(List.of(filtro));
        request.setTipoComunicadoGeracaoManual(TipoComunicadoGeracaoManual.CADASTRO_IMOBILIARIO);
        return request;
    }

    /** The service returns nothing; its execution is the one whose filter names this cadastro. */
    private JobExecution execucaoDoFiltro(long cadastroGeral) {
        // Reads every instance of the manual job, from 0 up to Integer.MAX_VALUE, and every
        // execution of each instance. The first execution whose filtroUtilizado contains =
        // '<cadastro>' is taken, and the cadastro number carries this run's unico.
        return jobExplorer.findJobInstancesByJobName(JobType.COMUNICADO_GERACAO_MANUAL.getTipo(), 0, Integer.MAX_VALUE).stream()
                .flatMap(instancia -> jobExplorer.getJobExecutions(instancia).stream())
                .filter(execucao -> execucao.getJobParameters().getString("filtroUtilizado").contains("= '" + cadastroGeral + "'"))
                .findFirst()
                .orElseThrow();
    }

    /**
     * Polls every 200 ms for up to 60 s, re-reading the execution by id so its status is current.
     * A still running execution is returned once the limit passes, and the status assertion then
     * fails.
     */
    private JobExecution aguardaFim(JobExecution execucao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 60_000;
        JobExecution atual = jobExplorer.getJobExecution(execucao.getId());
        while (atual.getStatus().isRunning() && System.currentTimeMillis() < limite) {
            Thread.sleep(200);
            atual = jobExplorer.getJobExecution(execucao.getId());
        }
        return atual;
    }
}
