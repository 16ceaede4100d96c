/*
 * Integration test on the full Spring context for Pix charges of a Banco do Brasil boleto. It
 * starts OutsideServersApplication once on a free localhost port and keeps its /bb base URL. It
 * then writes the OAuth and Pix parameters so that every Banco do Brasil URL points there, and
 * drives IntegracaoPixReceiver. The receiver creates the charge, which fills the boleto's txid and
 * QR text. The test checks that the payment is unpaid, pays the charge through the server's
 * payment endpoint, and finds the payment by txid and by end-to-end id. The test is transactional,
 * so the parameter rows it writes roll back afterwards.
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
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.dto.integracaoboleto.ConsultaPixResponseDTO;
import br.com.ralronex.tributos.repository.ParametroGeralRepository;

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
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

import stubs.servers.OutsideServersApplication;

/**
 * Creates the Pix charge of a boleto at the Banco do Brasil stand-in (started here on a free port)
 * through the receiver that picks the bank by the convênio, pays it at the stand-in and asks the
 * program for the payment by txid and by end-to-end id.
 */
@SpringBootTest
class PixBancoDoBrasilTest {

    private static ConfigurableApplicationContext servidores;
    private static String base;

    @Autowired
    private IntegracaoPixReceiver receiver;
    @Autowired
    private ParametroGeralRepository parametroGeralRepository;

    @BeforeAll
    static void iniciaServidoresExternos() {
        // Port 0 lets the operating system choose a free port; the real port is read back after
        // startup.
        servidores = new SpringApplicationBuilder(OutsideServersApplication.class)
                .run("--server.port=0", "--server.address=localhost");
        // The cast is needed to reach getWebServer, which reports the bound port.
        base = "http://localhost:" + ((ServletWebServerApplicationContext) servidores).getWebServer().getPort() + "/bb";
    }

    @AfterAll
    static void paraServidoresExternos() {
        // Closing the context stops the embedded server that was started for this class.
        servidores.close();
    }

    @Test
    @Transactional
    void geraQrCodeDaCobrancaEEncontraOPagamento() {
        // Writes the parameters before any receiver call, so the OAuth, app key, Pix and
        // payment-query URLs all point at the local server.
        configuraBancoDoBrasil();
        String codigoBarras = "00191000000000123450000001234567000012345617";
        Bloqueto boleto = boleto(codigoBarras, new BigDecimal("123.45"));

        // Fills txid and QR text on the boleto object itself, which is why the next lines read
        // them back from it.
        receiver.gerarQrCodePix(boleto);

        String txid = boleto.getTxidPix();
        assertThat(txid).isNotBlank();
        String emv = boleto.getTextoQrCode();
        // confere checks the EMV text against the amount and the location suffix built from the
        // txid, and returns its fields as a map that must contain the asserted pair.
        assertThat(PixQrCode.confere(emv, "123.45", "/bb/qr/v2/" + txid)).containsEntry("01", "12");

        Convenio convenio = boleto.getModeloBloqueto().getConvenio();
        // Before any payment, a query by txid reports the charge as unpaid.
        assertThat(receiver.getPagamentoPix(Optional.of(txid), Optional.empty(), convenio).getPago()).isEqualTo("N");

        // Pays the charge at the local server with payer CPF, name and free text; the JSON reply
        // carries the end-to-end id used below.
        JsonNode pix = new RestTemplate().postForObject(base + "/stub/cobrancas/{txid}/pagamento",
                Map.of("cpf", "52998224725", "nome", "Maria da Silva", "infoPagador", "IPTU"), JsonNode.class, txid);
        String e2e = pix.get("endToEndId").asText();

        ConsultaPixResponseDTO porTxid = receiver.getPagamentoPix(Optional.of(txid), Optional.empty(), convenio);
        assertThat(porTxid.getPago()).isEqualTo("S");
        assertThat(porTxid.getPagamentoEncontrado()).isEqualTo("S");
        assertThat(porTxid.getTxid()).isEqualTo(txid);
        assertThat(porTxid.getValorPagamento()).isEqualByComparingTo("123.45");
        // The CPF comes back as bare digits, while the Pessoa on the boleto holds it with dots and
        // a dash.
        assertThat(porTxid.getCpfCnpjPagador()).isEqualTo("52998224725");
        assertThat(porTxid.getCodigoBarrasBoleto()).isEqualTo(codigoBarras);
        assertThat(porTxid.getDataHoraPagamento()).isNotNull();

        // The same payment is found by end-to-end id alone, with the txid left empty, and carries
        // the payer's free text.
        ConsultaPixResponseDTO porE2e = receiver.getPagamentoPix(Optional.empty(), Optional.of(e2e), convenio);
        assertThat(porE2e.getPago()).isEqualTo("S");
        assertThat(porE2e.getTxid()).isEqualTo(txid);
        assertThat(porE2e.getValorPagamento()).isEqualByComparingTo("123.45");
        assertThat(porE2e.getInfoLivrePagador()).isEqualTo("IPTU");
    }

    /**
     * Sets six parameters: the OAuth URL, client id and secret, the developer app key, the Pix API
     * URL and the payment-query URL.
     */
    private void configuraBancoDoBrasil() {
        parametro(ParametroGeralEnum.BOLETO_BB_OAUTH_URL, base + "/oauth/token");
        parametro(ParametroGeralEnum.BOLETO_BB_OAUTH_CLIENTID, "cliente-teste");
        parametro(ParametroGeralEnum.BOLETO_BB_OAUTH_CLIENTSECRET, "segredo-teste");
        parametro(ParametroGeralEnum.BOLETO_BB_API_DEV_APP_KEY, "app-key-teste");
        parametro(ParametroGeralEnum.BOLETO_BB_API_PIX_URL, base + "/pix-bb/v1");
        parametro(ParametroGeralEnum.BOLETO_BB_CONSULTA_PG_COBRANCA, base + "/pix/v2/pix");
    }

    /**
     * Upserts one parameter: loads the module's existing row by name or starts a new one, then
     * sets the value and saves.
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
     * Builds an unsaved boleto whose convênio belongs to Banco do Brasil, has Pix enabled and a
     * Pix key, with an individual payer and a due date ten days after today.
     */
    private static Bloqueto boleto(String codigoBarras, BigDecimal valor) {
        Banco bancoDoBrasil = new Banco();
        bancoDoBrasil.setId(Banco.CODIGO_BANCO_BRASIL);
        Convenio convenio = new Convenio();
        convenio.setBanco(bancoDoBrasil);
        convenio.setNumeroConvenio("1234567");
        convenio.setChavePix("12345678000195");
        convenio.setUtilizaPix(Boolean.TRUE);
        ModeloBoleto modelo = new ModeloBoleto();
        modelo.setConvenio(convenio);

        Pessoa pessoa = new Pessoa();
        pessoa.setTipoPessoa(TipoPessoa.FISICA);
        pessoa.setNome("Maria da Silva");
        pessoa.setCnpjCpf("529.982.247-25");

        Bloqueto boleto = new Bloqueto();
        boleto.setEntidade(1L);
        boleto.setExercicioBloqueto(2024L);
        boleto.setBloqueto(346L);
        boleto.setModeloBloqueto(modelo);
        boleto.setPessoa(pessoa);
        boleto.setCodigoBarras(codigoBarras);
        boleto.setDataEmissao(LocalDate.now());
        boleto.setDataVencimento(LocalDate.now().plusDays(10));
        boleto.setValorPrincipal(valor);
        return boleto;
    }
}
