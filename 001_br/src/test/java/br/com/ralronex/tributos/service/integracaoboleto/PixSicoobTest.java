/*
 * Creates, through the receiver, the Pix charge of a boleto whose convênio names this bank,
 * against local servers from OutsideServersApplication started once for the class on a free port.
 * The test first saves a freshly generated PKCS#12 certificate for the entity and points the OAuth
 * and Pix API settings at the local server. It then checks the txid and BR Code on the boleto the
 * receiver returns. Server context and base URL live in static fields set before all tests and
 * closed after them.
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
import br.com.ralronex.tributos.repository.ParametroGeralRepository;
import br.com.ralronex.tributos.repository.ParametroPixRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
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

import stubs.servers.OutsideServersApplication;

/**
 * Creates the Pix charge of a boleto at the Sicoob stand-in (started here on a free port) through the
 * receiver that picks the bank by the convênio, the client presenting the entity's PKCS#12 certificate.
 */
@SpringBootTest
class PixSicoobTest {

    /**
     * Used for the inserted entity, the Pix parameters and the boleto, so all three refer to the
     * same entity.
     */
    private static final long ENTIDADE = 9_756L;
    /**
     * Shared across the class: opened in iniciaServidoresExternos and closed in
     * paraServidoresExternos.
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
    private JdbcTemplate jdbc;

    @BeforeAll
    static void iniciaServidoresExternos() {
        // Port 0 lets the embedded server take any free port; the bound port is read back on the
        // next statement.
        servidores = new SpringApplicationBuilder(OutsideServersApplication.class)
                .run("--server.port=0", "--server.address=localhost");
        base = "http://localhost:" + ((ServletWebServerApplicationContext) servidores).getWebServer().getPort() + "/sicoob";
    }

    @AfterAll
    static void paraServidoresExternos() {
        servidores.close();
    }

    @Test
    @Transactional
    void geraQrCodeDaCobrancaComCertificado() throws Exception {
        // Inserted as a non-main entity ('N'); the certificate is then stored under this same key.
        jdbc.update("insert into entidade (entidade, nome, cnpj, entidadeprincipal) values (?, ?, ?, 'N')",
                ENTIDADE, "Município Sicoob", "12345678000195");
        // Always a new row for this entity, unlike the general parameters, which are looked up and
        // upserted.
        ParametroPix parametroPix = new ParametroPix();
        parametroPix.setEntidade(ENTIDADE);
        // The PKCS#12 file is sealed with "senha-teste", the same password stored two lines below.
        parametroPix.setCertificadoSicoob(PixQrCode.certificadoPkcs12("senha-teste"));
        parametroPix.setNomeArquivoCertificadoSicoob("sicoob.p12");
        parametroPix.setSenhaCertificadoSicoob("senha-teste");
        parametroPixRepository.save(parametroPix);
        // Only a client id is configured for the token request here; no client secret is set.
        parametro(ParametroGeralEnum.BOLETO_SICOOB_OAUTH_URL, base + "/auth/token");
        parametro(ParametroGeralEnum.BOLETO_SICOOB_OAUTH_CLIENTID, "cliente-teste");
        parametro(ParametroGeralEnum.BOLETO_SICOOB_API_PIX_URL, base + "/pix/api/v2/cobv");

        // Here the assertions read the boleto that the receiver returns.
        Bloqueto boleto = receiver.gerarQrCodePix(boleto(new BigDecimal("87.60")));

        String txid = boleto.getTxidPix();
        // A txid of 32 lowercase hex digits.
        assertThat(txid).matches("[0-9a-f]{32}");
        String emv = boleto.getTextoQrCode();
        // Checks the BR Code fields, amount 87.60, the location ending in the txid and the closing
        // CRC16.
        PixQrCode.confere(emv, "87.60", "/sicoob/qr/v2/" + txid);
    }

    /**
     * Finds the tax-module parameter by module and name, creates it when absent, and overwrites
     * its value.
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
     * Builds an unsaved boleto with no id or barcode, whose convênio enables Pix and carries this
     * bank's id for the receiver to choose by.
     */
    private static Bloqueto boleto(BigDecimal valor) {
        Banco sicoob = new Banco();
        sicoob.setId(Banco.CODIGO_SICOOB);
        Convenio convenio = new Convenio();
        convenio.setBanco(sicoob);
        convenio.setNumeroConvenio("7560001");
        convenio.setChavePix("12345678000195");
        convenio.setUtilizaPix(Boolean.TRUE);
        ModeloBoleto modelo = new ModeloBoleto();
        modelo.setConvenio(convenio);

        Pessoa pessoa = new Pessoa();
        pessoa.setTipoPessoa(TipoPessoa.FISICA);
        pessoa.setNome("Maria da Silva");
        pessoa.setCnpjCpf("529.982.247-25");

        Bloqueto boleto = new Bloqueto();
        boleto.setEntidade(ENTIDADE);
        boleto.setExercicioBloqueto(2024L);
        boleto.setBloqueto(756L);
        boleto.setModeloBloqueto(modelo);
        boleto.setPessoa(pessoa);
        // Due ten days after emission, so the due date is always in the future at run time.
        boleto.setDataEmissao(LocalDate.now());
        boleto.setDataVencimento(LocalDate.now().plusDays(10));
        boleto.setValorPrincipal(valor);
        return boleto;
    }
}
