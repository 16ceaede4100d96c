/*
 * Runs the receiver's Pix flow end to end against local HTTP servers from
 * OutsideServersApplication, started once for the class on a free port. The test stores a
 * certificate and the OAuth and Pix API URLs for the main entity, asks the receiver to create the
 * charge of a built boleto, and checks the txid and BR Code written back. It then has the local
 * server pay that charge and queries the payment by its end-to-end id. Static fields carry the
 * server context and base URL from class setup to the test and teardown.
 */
package br.com.ralronex.tributos.service.integracaoboleto;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.ModeloBoleto;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.ParametroPix;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.dto.integracaoboleto.ConsultaPixResponseDTO;
import br.com.ralronex.tributos.repository.ParametroGeralRepository;
import br.com.ralronex.tributos.repository.ParametroPixRepository;
import br.com.ralronex.tributos.service.ContextService;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

import stubs.servers.OutsideServersApplication;

/**
 * Creates the Pix charge of a boleto at the Itaú stand-in (started here on a free port) through the
 * receiver that picks the bank by the convênio, then pays it there and finds the payment by its
 * end-to-end id through the same receiver.
 */
@SpringBootTest
class PixItauTest {

    /**
     * Key of the entity row the test inserts; the test transaction's rollback removes it
     * afterwards.
     */
    private static final long ENTIDADE = 9_341L;
    /**
     * Shared by every test of the class: set in iniciaServidoresExternos before any test runs and
     * closed in paraServidoresExternos.
     */
    private static ConfigurableApplicationContext servidores;
    private static String base;

    @Autowired
    private IntegracaoPixReceiver receiver;
    @Autowired
    private ParametroGeralRepository parametroGeralRepository;
    @Autowired
    private ParametroPixRepository parametroPixRepository;
    @Autowired
    private ContextService contextService;
    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    static void iniciaServidoresExternos() {
        // Port 0 makes the embedded server bind any free port, so runs don't clash on a fixed one;
        // the real port is read back below.
        servidores = new SpringApplicationBuilder(OutsideServersApplication.class)
                .run("--server.port=0", "--server.address=localhost");
        // The cast to the servlet context reaches the embedded web server and the port it actually
        // bound.
        base = "http://localhost:" + ((ServletWebServerApplicationContext) servidores).getWebServer().getPort() + "/itau";
    }

    @AfterAll
    static void paraServidoresExternos() {
        servidores.close();
    }

    @Test
    @Transactional
    void geraQrCodeDaCobrancaEConsultaPagamento() throws Exception {
        // Inserted as a main entity ('S'), with the same CNPJ that boleto() sets as the convênio's
        // Pix key.
        jdbc.update("insert into entidade (entidade, nome, cnpj, entidadeprincipal) values (?, ?, ?, 'S')",
                ENTIDADE, "Município Itaú", "12345678000195");
        // The payment query takes the certificate of the main entity, so the boleto is of that entity.
        Long entidade = contextService.getEntidadePrincipal();
        // Reuses the entity's Pix parameters if a row exists, so the save updates it instead of
        // adding a second row for the same entity.
        ParametroPix parametroPix = Optional.ofNullable(parametroPixRepository.getByEntidade(entidade)).orElseGet(ParametroPix::new);
        parametroPix.setEntidade(entidade);
        // The PKCS#12 file is sealed with this password, which is why the identical password is
        // stored two lines below.
        parametroPix.setCertificadoItau(PixQrCode.certificadoPkcs12("senha-itau"));
        parametroPix.setNomeArquivoCertificadoItau("itau.p12");
        parametroPix.setSenhaCertificadoItau("senha-itau");
        parametroPixRepository.save(parametroPix);
        // Each parametro call upserts one setting, pointing token and Pix API calls at the local
        // server.
        parametro(ParametroGeralEnum.BOLETO_ITAU_OAUTH_URL, base + "/api/oauth/token");
        parametro(ParametroGeralEnum.BOLETO_ITAU_OAUTH_CLIENTID, "cliente-itau");
        parametro(ParametroGeralEnum.BOLETO_ITAU_OAUTH_CLIENTSECRET, "segredo-itau");
        parametro(ParametroGeralEnum.BOLETO_ITAU_API_PIX_URL, base + "/pix_recebimentos/v2");
        Bloqueto boleto = boleto(entidade, new BigDecimal("87.60"));

        // The return value is ignored; the assertions read the txid and QR text from the boleto
        // object passed in.
        receiver.gerarQrCodePix(boleto);

        String txid = boleto.getTxidPix();
        assertThat(txid).matches("[0-9a-f]{32}");
        String emv = boleto.getTextoQrCode();
        // Checks the BR Code's fields, the amount 87.60, the location path ending in the txid and
        // the closing CRC16.
        PixQrCode.confere(emv, "87.60", "/itau/qr/v2/" + txid);

        // The local server marks the charge paid by this payer; its JSON reply carries the
        // endToEndId used for the query.
        JsonNode pix = new RestTemplate().postForObject(base + "/stub/cobrancas/" + txid + "/pagamento", Map.of("nome", "Maria da Silva"), JsonNode.class);
        // Queries by end-to-end id only, with no txid, letting the boleto's convênio decide the
        // bank.
        ConsultaPixResponseDTO pagamento = receiver.getPagamentoPix(Optional.empty(),
                Optional.of(pix.get("endToEndId").asText()), boleto.getModeloBloqueto().getConvenio());

        assertThat(pagamento.getTxid()).isEqualTo(txid);
        assertThat(pagamento.getValorPagamento()).isEqualByComparingTo("87.60");
        // The reported receiver key must be the Pix key set on the convênio in boleto().
        assertThat(pagamento.getChaveRecebedor()).isEqualTo("12345678000195");
        assertThat(pagamento.getPagamentoEncontrado()).isEqualTo("S");
        assertThat(pagamento.getPago()).isEqualTo("S");
        assertThat(pagamento.getDataHoraPagamento()).isNotNull();
    }

    /**
     * Upsert of a tax-module general parameter: finds the row by module and name, creates it when
     * absent, then overwrites its value.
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

    /**
     * Builds an unsaved boleto whose convênio has Pix enabled and this bank's id, which is what
     * the receiver chooses the bank by.
     */
    private static Bloqueto boleto(Long entidade, BigDecimal valor) {
        Banco itau = new Banco();
        itau.setId(Banco.CODIGO_BANCO_ITAU);
        Convenio convenio = new Convenio();
        convenio.setBanco(itau);
        convenio.setNumeroConvenio("3410001");
        convenio.setChavePix("12345678000195");
        convenio.setUtilizaPix(Boolean.TRUE);
        ModeloBoleto modelo = new ModeloBoleto();
        modelo.setConvenio(convenio);

        Pessoa pessoa = new Pessoa();
        pessoa.setTipoPessoa(TipoPessoa.FISICA);
        pessoa.setNome("Maria da Silva");
        pessoa.setCnpjCpf("529.982.247-25");

        Bloqueto boleto = new Bloqueto();
        boleto.setId(934_100L);
        boleto.setEntidade(entidade);
        boleto.setExercicioBloqueto(2024L);
        boleto.setBloqueto(341L);
        boleto.setModeloBloqueto(modelo);
        boleto.setPessoa(pessoa);
        boleto.setCodigoBarras("34191000000000087600000000000000000000000341");
        boleto.setDataEmissao(LocalDate.now());
        // Due ten days after emission, so the due date lies in the future whenever the test runs.
        boleto.setDataVencimento(LocalDate.now().plusDays(10));
        boleto.setValorPrincipal(valor);
        return boleto;
    }
}
