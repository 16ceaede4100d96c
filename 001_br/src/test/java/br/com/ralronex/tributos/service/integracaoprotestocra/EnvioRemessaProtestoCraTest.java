/*
 * An end-to-end Spring Boot test of the protest send endpoint: before the tests it starts the
 * OutsideServersApplication context on a free port and a TokenIssuer server, and it closes only
 * the first of them afterwards. The test method first commits, in one transaction, the settings, a
 * principal entidade and two protests, with their debtors, cadastros, CDAs and term files. It then
 * posts their ids with a bearer token and polls Spring Batch until the job stops. After that it
 * reads the committed rows through JdbcTemplate to check the remessa and the protests. Last, it
 * sends each protest again and checks that both are refused and that no remessa row is added.
 */
package br.com.ralronex.tributos.service.integracaoprotestocra;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.arquivos.client.ArquivoClient;
import br.com.ralronex.arquivos.domain.request.ArquivoNovoRequest;
import br.com.ralronex.arquivos.domain.support.Tenant;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.tributos.domain.CadastroGeral;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoTipo;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.EntidadeTributacao;
import br.com.ralronex.tributos.domain.JobType;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoVinculo;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.domain.protesto.ProtestoItem;
import br.com.ralronex.tributos.domain.protesto.ProtestoItemId;
import br.com.ralronex.tributos.enums.SituacaoProtesto;
import br.com.ralronex.tributos.enums.SituacaoProtestoTipoRemessa;
import br.com.ralronex.tributos.repository.ParametroGeralRepository;
import br.com.ralronex.tributos.service.ProtestoRemessaService;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.servers.OutsideServersApplication;
import stubs.signin.TokenIssuer;

/**
 * Sends a protest remessa to the CRA (its stand-in, started here on a free port) as POST
 * /api/protesto/enviar-remessa does: the job makes the remessa items of the chosen protests, the XML
 * goes to the CRA grouped by the debtor's comarca, and what is committed afterwards is checked: the
 * remessa with the file sent and the CRA's whole reply, and the protests of the accepted comarcas
 * GERADO.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EnvioRemessaProtestoCraTest {

    private static ConfigurableApplicationContext servidores;
    /**
     * The port the outside servers actually bound; it is written into URL_WEB_SERVICE_PROTESTO so
     * the application under test calls the web service there.
     */
    private static int porta;

    /**
     * Bound to this application's random port, so relative paths such as
     * /api/protesto/enviar-remessa reach it.
     */
    @Autowired
    private TestRestTemplate rest;
    /**
     * Reads committed rows for the assertions and inserts through plain SQL the rows the seeding
     * does not persist as entities.
     */
    @Autowired
    private JdbcTemplate jdbc;
    /**
     * Polled by aguardaFim, because the outcome can only be checked once the job has stopped.
     */
    @Autowired
    private JobExplorer jobExplorer;
    /**
     * Commits the seeded data before the request, so the request and the job can see it.
     */
    @Autowired
    private TransactionTemplate transacao;
    /**
     * Used only to count today's remessas, which predicts the file name.
     */
    @Autowired
    private ProtestoRemessaService protestoRemessaService;
    @Autowired
    private ParametroGeralRepository parametroGeralRepository;
    /**
     * Stores the term file whose id each protest keeps; without that id the endpoint refuses the
     * protest, as the second refusal shows.
     */
    @Autowired
    private ArquivoClient arquivoClient;
    @Autowired
    private EntityManager entityManager;

    /**
     * Runs once for the class, before any test needs the outside servers or a token.
     */
    @BeforeAll
    static void iniciaServidoresExternos() throws Exception {
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not collide.
        servidores = new SpringApplicationBuilder(OutsideServersApplication.class)
                .run("--server.port=0", "--server.address=localhost");
        // The cast exposes the web server, the only place the port chosen for port 0 can be read.
        porta = ((ServletWebServerApplicationContext) servidores).getWebServer().getPort();
        try {
            // A second start in the same JVM fails with BindException, which is caught below. The
            // server started here is never stopped in this class.
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in of the start steps already answers on that port
        }
    }

    @AfterAll
    static void paraServidoresExternos() {
        // Closes only the outside servers; nothing here stops the TokenIssuer server.
        servidores.close();
    }

    @Test
    void enviaRemessaDeDoisProtestosEGuardaORetornoDoCra() throws Exception {
        // The lambda returns the ids of the two protests, and execute commits when it returns
        // normally; if it throws, all the seeding is rolled back.
        List<Long> protestos = transacao.execute(status -> {
            // Points the CRA web service at /cra/webservice on the outside servers, using the port
            // read in @BeforeAll.
            parametro(ParametroGeralEnum.URL_WEB_SERVICE_PROTESTO, "http://localhost:" + porta + "/cra/webservice");
            parametro(ParametroGeralEnum.USUARIO_WEB_SERVICE_PROTESTO, "prefeitura");
            parametro(ParametroGeralEnum.SENHA_WEB_SERVICE_PROTESTO, "segredo");
            // The convênio code 777 shows up again in the expected file name "B777…".
            parametro(ParametroGeralEnum.CODIGO_CONVENIO_PROTESTO, "777");
            parametro(ParametroGeralEnum.QTD_MAX_REMESSA_DIA_PROTESTO, "0");

            // The remittance goes out in the name of the principal entidade, so this one takes that place.
            entityManager.createNativeQuery("update entidade set entidadeprincipal = 'N' where entidadeprincipal = 'S'").executeUpdate();
            // IBGE code 4299401 is the codmun the reply must carry for the first comarca.
            Cidade sede = cidade(9401L, 4299401L, "Sede");
            Entidade entidade = new Entidade();
            entidade.setId(9401L);
            entidade.setNome("Municipio de Teste");
            entidade.setCnpj("12.345.678/0001-95");
            entidade.setCidade(sede);
            // Because of the update above, this is now the only entidade marked principal.
            entidade.setEntidadePrincipal(true);
            entityManager.persist(entidade);
            EntidadeTributacao tributacao = new EntidadeTributacao();
            tributacao.setEntidade(entidade);
            // Exercício 2024 matches the documents and protests, which is why the refusal messages
            // read "1/2024" and "2/2024".
            tributacao.setExercicio(2024L);
            entityManager.persist(tributacao);
            DocumentoTipo tipo = new DocumentoTipo();
            tipo.setId(9401L);
            tipo.setDescricao("CDA");
            entityManager.persist(tipo);
            // Vínculo 9401 of type PRINCIPAL; tribproprietario rows made in protesto refer to it
            // by that number.
            jdbc.update("insert into tribvinculo (vinculo, descricao, tipovinculo, ativo) values (9401, 'Proprietário', ?, 'S')", TipoVinculo.PRINCIPAL.getValue());

            // Two debtors in two comarcas.
            return List.of(protesto(tributacao, tipo, sede, 1L, "52998224725", new BigDecimal("150.25")).getId(),
                    protesto(tributacao, tipo, cidade(9402L, 4299402L, "Vizinha"), 2L, "11144477735", new BigDecimal("80.00")).getId());
        });
        // The name is "B" + convênio 777 + today as ddMM.yy + (today's R remessas + 1). For
        // example, with two R remessas already sent today the name ends in "3". It is computed
        // before the request, so the count does not include the remessa this test makes.
        String nomeArquivo = "B777" + LocalDate.now().format(DateTimeFormatter.ofPattern("ddMM.yy"))
                + (protestoRemessaService.getQtdRemessaPorData(LocalDate.now(), SituacaoProtestoTipoRemessa.R) + 1);

        HttpHeaders headers = new HttpHeaders();
        // The token is for user "fiscal" and carries the claim usuario_aise = 4321.
        headers.setBearerAuth(TokenIssuer.issue("fiscal", Map.of("usuario_aise", "4321")));
        // The body is {"idsProtesto": [first id, second id]}. The reply is read as a String so it
        // can serve as the failure description below.
        ResponseEntity<String> resposta = rest.exchange("/api/protesto/enviar-remessa", HttpMethod.POST,
                new HttpEntity<>(Map.of("idsProtesto", protestos), headers), String.class);
        assertThat(resposta.getStatusCode()).as(resposta.getBody()).isEqualTo(HttpStatus.OK);
        // Waits at most 60 seconds for the job the request started.
        JobExecution execucao = aguardaFim();
        assertThat(execucao.getStatus()).as(execucao.getExitStatus().getExitDescription()).isEqualTo(BatchStatus.COMPLETED);

        // Finds the remessa that holds the first protest by joining items on entidade, exercicio
        // and remessa; queryForMap needs exactly one row.
        Map<String, Object> enviada = jdbc.queryForMap("select r.arqenv_arquivonome, r.arqenv_data, r.totalregistros, r.arqenv_arquivo, r.xmlretorno"
                + " from tribprotestoremessa r join tribprotestoremessaitem i on i.entidade = r.entidade and i.exercicio = r.exercicio and i.remessa = r.remessa"
                + " where i.idprotesto = ?", protestos.get(0));
        assertThat(enviada.get("arqenv_arquivonome")).isEqualTo(nomeArquivo);
        assertThat(enviada.get("arqenv_data").toString()).isEqualTo(LocalDate.now().toString());
        // Both protests went into one remessa, even though they lie in two comarcas.
        assertThat(((Number) enviada.get("totalregistros")).longValue()).isEqualTo(2L);
        // The stored bytes are decoded as ISO-8859-1 to search the XML as text.
        String enviado = new String((byte[]) enviada.get("arqenv_arquivo"), StandardCharsets.ISO_8859_1);
        // t17 holds each item value with its scale (80.00 keeps two decimals). t25 holds the CPF
        // padded with zeros to 14 digits: the 11-digit "52998224725" becomes "00052998224725".
        assertThat(enviado).contains("<nome_arquivo>" + nomeArquivo + "</nome_arquivo>", "t17=\"150.25\"", "t25=\"00052998224725\"", "t17=\"80.00\"");
        // The whole reply: one block per comarca, both accepted.
        assertThat((String) enviada.get("xmlretorno")).startsWith("<relatorio>").endsWith("</relatorio>")
                .contains("<comarca codmun=\"4299401\">", "<comarca codmun=\"4299402\">").doesNotContain("<codigo>0002</codigo>");
        // Both rows hold the same value, so the order in which they come back does not matter.
        assertThat(jdbc.queryForList("select situacao from tribprotesto where idprotesto in (?, ?)", String.class, protestos.toArray()))
                .containsExactly(SituacaoProtesto.GERADO.getValue(), SituacaoProtesto.GERADO.getValue());

        // Sent again, or without its document, a protest is refused before any remessa is made.
        long remessas = jdbc.queryForObject("select count(*) from tribprotestoremessa", Long.class);
        // Only the second protest loses its term file, so the first is refused as already sent and
        // the second for lacking the document. The second was sent too, yet the document message
        // is the one expected for it.
        jdbc.update("update tribprotesto set idtermoprotestos3 = null where idprotesto = ?", protestos.get(1));
        // Map.of has no set iteration order; each entry is an independent request, so the order
        // does not matter.
        for (Map.Entry<Long, String> recusa : Map.of(protestos.get(0), "O protesto 1/2024 já foi enviado para o CRA.",
                protestos.get(1), "É necessário gerar o documento para o protesto 2/2024 antes de enviar para o CRA.").entrySet()) {
            // The error reply is read as a Map to reach its "message" field.
            ResponseEntity<Map> recusada = rest.exchange("/api/protesto/enviar-remessa", HttpMethod.POST,
                    new HttpEntity<>(Map.of("idsProtesto", List.of(recusa.getKey())), headers), Map.class);
            assertThat(recusada.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            assertThat(recusada.getBody()).containsEntry("message", recusa.getValue());
        }
        // Compared with the count taken before the refused requests, so a refusal must not create
        // a remessa row.
        assertThat(jdbc.queryForObject("select count(*) from tribprotestoremessa", Long.class)).isEqualTo(remessas);
    }

    /**
     * Returns the last execution of the newest ENVIO_PROTESTO_REMESSA instance once it is no
     * longer running. On timeout it returns whatever it saw last, which may be null or still
     * running.
     */
    private JobExecution aguardaFim() throws InterruptedException {
        long limite = System.currentTimeMillis() + 60_000;
        JobExecution atual = null;
        while (System.currentTimeMillis() < limite) {
            // Spring Batch lists instances newest first, so page 0 of size 1 is the latest run of
            // this job type.
            List<JobInstance> instancias = jobExplorer.getJobInstances(JobType.ENVIO_PROTESTO_REMESSA.getTipo(), 0, 1);
            // A fresh instance may have no execution yet, which counts as not finished.
            atual = instancias.isEmpty() ? null : jobExplorer.getLastJobExecution(instancias.get(0));
            // isRunning is true for STARTING, STARTED and STOPPING, so any other status ends the
            // wait.
            if (atual != null && !atual.getStatus().isRunning()) {
                return atual;
            }
            Thread.sleep(200);
        }
        return atual;
    }

    /**
     * Builds one debtor with an address in the given city, which decides the comarca. It also
     * builds a cadastro and a principal owner through SQL, a CDA, a term file, and a protest with
     * one item of the given value. numero sets both the protest number and the cadastro id 9400 +
     * numero (9401 or 9402).
     */
    private Protesto protesto(EntidadeTributacao tributacao, DocumentoTipo tipo, Cidade cidade,
                              long numero, String cpf, BigDecimal valor) {
        EnderecoPessoa endereco = new EnderecoPessoa();
        // Address code 1 is the one selected by setSequenciaEndereco(1L) below.
        endereco.setCodigo(1L);
        endereco.setCidade(cidade);
        endereco.setNumero("10");
        endereco.setCep(88000000L);
        Pessoa devedor = new Pessoa();
        devedor.setTipoPessoa(TipoPessoa.FISICA);
        devedor.setNome("Devedor " + numero);
        devedor.setCnpjCpf(cpf);
        devedor.getEnderecos().add(endereco);
        devedor.setSequenciaEndereco(1L);
        entityManager.persist(devedor);
        // A CDA of a cadastro whose principal owner, the debtor, has a principal vínculo.
        entityManager.flush();
        // tipocadastro 1 with idkey and cadastrogeral both 9400 + numero; for protest 1 that is
        // 9401.
        jdbc.update("insert into tribcadastrogeral (idkey, tipocadastro, cadastrogeral, pessoa, exclusaologica) values (?, 1, ?, ?, 'N')", 9400 + numero, 9400 + numero, devedor.getId());
        // The debtor is the principal owner ('S') with vínculo 9401, the PRINCIPAL vínculo made in
        // the test.
        jdbc.update("insert into tribproprietario (idkey, pessoa, principal, tribcadastrogeral_idkey, vinculo) values (?, ?, 'S', ?, 9401)", 9400 + numero, devedor.getId(), 9400 + numero);

        Documento documento = new Documento();
        documento.setEntidadeTributacao(tributacao);
        documento.setEntidade(9401L);
        documento.setExercicio(2024L);
        documento.setTipoDocumento(tipo.getId());
        documento.setDocumentoTipo(tipo);
        documento.setDocumento(numero);
        documento.setTipoCadastro(TipoCadastro.IMOBILIARIO);
        // Loads the cadastro row inserted through SQL just above, in the same transaction.
        documento.setCadastroGeral(entityManager.find(CadastroGeral.class, 9400 + numero));
        documento.setCodigoCadastroGeral(9400 + numero);
        // Issued ten days before today, while the protest itself is issued today.
        documento.setDataEmissao(LocalDate.now().minusDays(10));
        documento.setPessoa(devedor);
        entityManager.persist(documento);

        Protesto protesto = new Protesto();
        protesto.setEntidade(9401L);
        protesto.setExercicio(2024L);
        protesto.setProtesto(numero);
        protesto.setDocumento(documento);
        protesto.setDataEmissao(LocalDate.now());
        protesto.setSituacao(SituacaoProtesto.AGUARDANDO_PROTOCOLIZACAO);
        // Stores a small text named termo-<numero>.pdf under the current tenant and keeps the
        // returned id. The test later clears this column to trigger the missing-document refusal.
        protesto.setIdTermoProtestoS3(arquivoClient.criarArquivo(ArquivoNovoRequest
                .builder(Tenant.create(TenantContextHolder.getCurrentTenantId()), Modulo.OXY_TRIBUTOS)
                .fileName("termo-" + numero + ".pdf")
                .content(new ByteArrayInputStream(("%PDF termo " + numero).getBytes(StandardCharsets.UTF_8)))
                .build()).getId());
        ProtestoItem item = new ProtestoItem();
        // The item's composite id is the protest plus sequence 1.
        item.setId(ProtestoItemId.of(protesto, 1L));
        item.setDocumento(documento);
        item.setValor(valor);
        protesto.getProtestoItems().add(item);
        entityManager.persist(protesto);

        return protesto;
    }

    /**
     * Persists a city in SC and creates a sequence named s05protesto_cidade_<ibge>, for example
     * s05protesto_cidade_4299401. The sequence is created only if absent, so reruns on the same
     * database do not fail.
     */
    private Cidade cidade(Long id, Long ibge, String descricao) {
        Cidade cidade = new Cidade();
        cidade.setId(id);
        cidade.setCodigoIbge(ibge);
        cidade.setDescricao(descricao);
        cidade.setUnidadeFederacao("SC");
        entityManager.persist(cidade);
        entityManager.createNativeQuery("create sequence if not exists s05protesto_cidade_" + ibge).executeUpdate();
        return cidade;
    }

    /**
     * Updates a setting of the tax module if it exists or creates it, so repeated runs do not add
     * a duplicate; Optional.ofNullable covers a repository that returns null when nothing is
     * found.
     */
    private void parametro(ParametroGeralEnum nome, String valor) {
        String modulo = ModuloEnum.MODULO_TRIBUTARIO.getValue();
        ParametroGeral parametro = Optional.ofNullable(parametroGeralRepository
                .findByModuloAndParametro(modulo, nome.getValue())).orElseGet(ParametroGeral::new);
        parametro.setModulo(modulo);
        parametro.setParametro(nome.getValue());
        parametro.setValor(valor);
        parametroGeralRepository.save(parametro);
    }
}
