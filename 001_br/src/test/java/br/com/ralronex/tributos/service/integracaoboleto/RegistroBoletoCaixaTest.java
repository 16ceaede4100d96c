/*
 * Registers a boleto through the receiver against a local endpoint from OutsideServersApplication,
 * started once for the class on a free port, then recomputes and checks the barcode and digitable
 * line it yields. configuraCaixa points the bank's API URL setting at that server and makes sure a
 * bank row and a CNAB240 parameter for it exist. boleto builds an unsaved boleto whose convênio
 * asks for online registration with the registered barcode type. The private helpers reimplement
 * the due-date factor and the modulo-11 and modulo-10 check digits that the assertions compare
 * against.
 */
package br.com.ralronex.tributos.service.integracaoboleto;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.tributos.domain.Banco;
import br.com.ralronex.tributos.domain.Bloqueto;
import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.ModeloBoleto;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.TipoCodigoBarras;
import br.com.ralronex.tributos.domain.cnab240.ParametroCNAB240;
import br.com.ralronex.tributos.dto.CodigoBarrasDTO;
import br.com.ralronex.tributos.repository.BancoRepository;
import br.com.ralronex.tributos.repository.EntidadeRepository;
import br.com.ralronex.tributos.repository.ParametroGeralRepository;
import br.com.ralronex.tributos.repository.cnab240.ParametroCNAB240Repository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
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

import stubs.servers.OutsideServersApplication;

/**
 * Registers a boleto online with the CEF SOAP service (its stand-in, started here on a free port)
 * as boleto generation does, through the receiver that picks the bank by the convênio's barcode type.
 */
@SpringBootTest
class RegistroBoletoCaixaTest {

    /**
     * Shared by the class: opened before any test and closed after the last one.
     */
    private static ConfigurableApplicationContext servidores;
    private static int porta;

    @Autowired
    private IntegracaoBoletoRegistradoReceiver receiver;
    @Autowired
    private ParametroGeralRepository parametroGeralRepository;
    @Autowired
    private BancoRepository bancoRepository;
    @Autowired
    private EntidadeRepository entidadeRepository;
    @Autowired
    private ParametroCNAB240Repository parametroCNAB240Repository;

    @BeforeAll
    static void iniciaServidoresExternos() {
        servidores = new SpringApplicationBuilder(OutsideServersApplication.class)
                .run("--server.port=0", "--server.address=localhost");
        // Only the bound port is kept; the test builds the full endpoint path from it.
        porta = ((ServletWebServerApplicationContext) servidores).getWebServer().getPort();
    }

    @AfterAll
    static void paraServidoresExternos() {
        servidores.close();
    }

    @Test
    @Transactional
    void registraNaCaixaEDevolveCodigoDeBarrasCalculadoDosDados() {
        configuraCaixa("http://localhost:" + porta + "/cef/sibar/ManutencaoCobrancaBancaria/Boleto/Externo");
        LocalDate vencimento = LocalDate.now().plusDays(30);
        Bloqueto boleto = boleto(vencimento, new BigDecimal("123.45"));

        CodigoBarrasDTO retorno = receiver.receiveRequest(boleto);
        retorno.validaDadosCodigoBarras();
        // The boleto fields asserted below are read only after setCodigoBarras has taken the
        // receiver's result.
        boleto.setCodigoBarras(retorno);

        assertThat(boleto.getNossoNumero()).isEqualTo("124000000000345");
        // The expected check digit is modulo 11 over the nosso número prefixed with "14".
        assertThat(boleto.getDvNossoNumero()).isEqualTo(String.valueOf(dvModulo11("14124000000000345")));
        assertThat(boleto.getRegistroOnline()).isTrue();

        String codigo = boleto.getCodigoBarras();
        assertThat(codigo).matches("\\d{44}");
        assertThat(codigo.substring(0, 4)).isEqualTo("1049");
        // Positions 5–8 hold the due-date factor computed by fatorVencimento from the same due
        // date.
        assertThat(codigo.substring(5, 9)).isEqualTo(fatorVencimento(vencimento));
        // Positions 9–18 hold the amount in cents: 123.45 becomes 12345, zero-padded to ten
        // digits.
        assertThat(codigo.substring(9, 19)).isEqualTo("0000012345");
        // Followed by the convênio number that boleto() sets.
        assertThat(codigo.substring(19, 25)).isEqualTo("123456");
        String semDv = codigo.substring(0, 4) + codigo.substring(5);
        // The general check digit at position 4 is modulo 11 over the other 43 digits; when 11
        // minus the remainder exceeds 9 (remainder 0 or 1) the digit must be 1.
        int dvGeral = 11 - restoModulo11(semDv);
        assertThat(codigo.charAt(4)).isEqualTo(Character.forDigit(dvGeral == 0 || dvGeral > 9 ? 1 : dvGeral, 10));

        String linha = boleto.getLinhaDigitavel();
        assertThat(linha).matches("\\d{47}").isEqualTo(retorno.getLinhaDigitavel());
        // Field 1 is the first four barcode digits plus barcode positions 19–23, with its check
        // digit at index 9; fields 2 and 3 copy barcode positions 24–33 and 34–43, with check
        // digits at 20 and 31.
        assertThat(linha.substring(0, 9)).isEqualTo(codigo.substring(0, 4) + codigo.substring(19, 24));
        assertThat(linha.substring(10, 20)).isEqualTo(codigo.substring(24, 34));
        assertThat(linha.substring(21, 31)).isEqualTo(codigo.substring(34, 44));
        // Each of the three fields' check digits is modulo 10 over that field's nine or ten
        // digits.
        for (int[] campo : new int[][] {{0, 9}, {10, 20}, {21, 31}}) {
            assertThat(linha.charAt(campo[1])).isEqualTo(Character.forDigit(modulo10(linha.substring(campo[0], campo[1])), 10));
        }
        // The last 15 digits repeat the general check digit followed by the factor and amount.
        assertThat(linha.substring(32)).isEqualTo(codigo.charAt(4) + codigo.substring(5, 19));
        assertThat(boleto.getCodigoBarrasFormatado()).startsWith("(").endsWith(")").hasSize(24);
    }

    /**
     * Upserts the tax-module URL setting for this bank's API, then ensures the bank row and a
     * CNAB240 parameter for it exist.
     */
    private void configuraCaixa(String url) {
        String modulo = ModuloEnum.MODULO_TRIBUTARIO.getValue();
        ParametroGeral parametro = Optional.ofNullable(parametroGeralRepository
                .findByModuloAndParametro(modulo, ParametroGeralEnum.BOLETO_CEF_URLAPI.getValue())).orElseGet(ParametroGeral::new);
        parametro.setModulo(modulo);
        parametro.setParametro(ParametroGeralEnum.BOLETO_CEF_URLAPI.getValue());
        parametro.setValor(url);
        parametroGeralRepository.save(parametro);

        // Reuses the bank row if present; otherwise saves one under this bank's code.
        Banco caixa = bancoRepository.findById(Banco.CODIGO_CAIXA_ECONOMICA).orElseGet(() -> {
            Banco banco = new Banco();
            banco.setId(Banco.CODIGO_CAIXA_ECONOMICA);
            banco.setDescricao("Caixa Econômica Federal");
            return bancoRepository.save(banco);
        });
        // The entity and CNAB240 parameter are created only when none exists for the bank, leaving
        // an existing configuration untouched.
        if (parametroCNAB240Repository.findByBanco(caixa).isEmpty()) {
            Entidade entidade = new Entidade();
            entidade.setId(9104L);
            entidade.setNome("Município de teste");
            entidade.setCnpj("12345678000195");
            ParametroCNAB240 cnab = new ParametroCNAB240();
            cnab.setEntidade(entidadeRepository.save(entidade));
            cnab.setBanco(caixa);
            parametroCNAB240Repository.save(cnab);
        }
    }

    /**
     * No bank is set on the convênio; here the barcode type is what the receiver chooses the bank
     * by, with online registration on and Pix off.
     */
    private static Bloqueto boleto(LocalDate vencimento, BigDecimal valor) {
        Convenio convenio = new Convenio();
        convenio.setNumeroConvenio("123456");
        convenio.setTipoCodigoBarras(TipoCodigoBarras.BOLETO_BANCARIO_CAIXA_SIGCB_REGISTRADA);
        convenio.setRegistraBoletoOnline(Boolean.TRUE);
        convenio.setUtilizaPix(Boolean.FALSE);
        ModeloBoleto modelo = new ModeloBoleto();
        modelo.setConvenio(convenio);

        Pessoa pessoa = new Pessoa();
        pessoa.setTipoPessoa(TipoPessoa.FISICA);
        pessoa.setNome("Maria da Silva");
        pessoa.setCnpjCpf("529.982.247-25");

        Bloqueto boleto = new Bloqueto();
        boleto.setEntidade(1L);
        boleto.setExercicioBloqueto(2024L);
        boleto.setBloqueto(345L);
        boleto.setModeloBloqueto(modelo);
        boleto.setPessoa(pessoa);
        boleto.setDataEmissao(LocalDate.now());
        boleto.setDataVencimento(vencimento);
        boleto.setValorPrincipal(valor);
        return boleto;
    }

    /** FEBRABAN due-date factor: days since 1997-10-07, restarting at 1000 after 9999. */
    private static String fatorVencimento(LocalDate vencimento) {
        long dias = ChronoUnit.DAYS.between(LocalDate.of(1997, 10, 7), vencimento);
        // Worked values: 9999 days stays 9999; 10000 days gives 0 % 9000 + 1000 = 1000; 18999
        // gives 9999; 19000 restarts at 1000.
        return String.valueOf(dias > 9999 ? (dias - 10000) % 9000 + 1000 : dias);
    }

    /**
     * Weights the digits 2 to 9 from the right, restarting at 2 after 9, and returns the sum
     * modulo 11; e.g. "1234" gives 4·2 + 3·3 + 2·4 + 1·5 = 30, remainder 8.
     */
    private static int restoModulo11(String numero) {
        int soma = 0;
        for (int i = numero.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
            soma += (numero.charAt(i) - '0') * peso;
        }
        return soma % 11;
    }

    /**
     * 11 minus the modulo-11 remainder, with 10 and 11 (remainder 1 or 0) mapped to 0; e.g. "1234"
     * has remainder 8, so its digit is 3.
     */
    private static int dvModulo11(String numero) {
        int dv = 11 - restoModulo11(numero);
        return dv > 9 ? 0 : dv;
    }

    /**
     * Weights the digits 2 and 1 alternately from the right, adds the digits of each product, and
     * returns what brings the sum to a multiple of 10; e.g. "7" gives 14, then 1 + 4 = 5, so 5,
     * while "123" gives 6 + 2 + 2 = 10, so 0.
     */
    private static int modulo10(String numero) {
        int soma = 0;
        for (int i = numero.length() - 1, peso = 2; i >= 0; i--, peso = 3 - peso) {
            int produto = (numero.charAt(i) - '0') * peso;
            soma += produto / 10 + produto % 10;
        }
        return (10 - soma % 10) % 10;
    }
}
