package br.com.ralronex.tributos.service.integracaoprotestocra;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.arquivos.client.ArquivoClient;
import br.com.ralronex.arquivos.domain.request.ArquivoNovoRequest;
import br.com.ralronex.arquivos.domain.support.Tenant;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.core.enumerable.common.TipoPessoa;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Documento;
import br.com.ralronex.tributos.domain.DocumentoTipo;
import br.com.ralronex.tributos.domain.EnderecoPessoa;
import br.com.ralronex.tributos.domain.Entidade;
import br.com.ralronex.tributos.domain.EntidadeTributacao;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Pessoa;
import br.com.ralronex.tributos.domain.protesto.Protesto;
import br.com.ralronex.tributos.domain.protesto.ProtestoItem;
import br.com.ralronex.tributos.domain.protesto.ProtestoItemId;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessa;
import br.com.ralronex.tributos.domain.protesto.ProtestoRemessaItem;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraComarcaRetornoDTO;
import br.com.ralronex.tributos.dto.integracaoprotestocra.CraRelatorioRetornoDTO;
import br.com.ralronex.tributos.enums.SituacaoProtesto;
import br.com.ralronex.tributos.enums.SituacaoProtestoTipoRemessa;
import br.com.ralronex.tributos.repository.ParametroGeralRepository;
import br.com.ralronex.tributos.service.ProtestoRemessaService;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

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
 * Sends a protest remessa to the CRA (its stand-in, started here on a free port) as the remessa job's
 * writer does: the XML is built from the remessa items grouped by the debtor's comarca, and the CRA's
 * report per comarca decides which protests become GERADO.
 */
@SpringBootTest
class EnvioRemessaProtestoCraTest {

    private static ConfigurableApplicationContext servidores;
    private static int porta;

    @Autowired
    private IntegracaoProtestoCraService integracaoProtestoCraService;
    @Autowired
    private ProtestoRemessaService protestoRemessaService;
    @Autowired
    private ParametroGeralRepository parametroGeralRepository;
    @Autowired
    private ArquivoClient arquivoClient;
    @Autowired
    private EntityManager entityManager;

    @BeforeAll
    static void iniciaServidoresExternos() {
        servidores = new SpringApplicationBuilder(OutsideServersApplication.class)
                .run("--server.port=0", "--server.address=localhost");
        porta = ((ServletWebServerApplicationContext) servidores).getWebServer().getPort();
    }

    @AfterAll
    static void paraServidoresExternos() {
        servidores.close();
    }

    @Test
    @Transactional
    void enviaRemessaEMarcaGeradosSoOsProtestosDasComarcasAceitas() {
        parametro(ParametroGeralEnum.URL_WEB_SERVICE_PROTESTO, "http://localhost:" + porta + "/cra/webservice");
        parametro(ParametroGeralEnum.USUARIO_WEB_SERVICE_PROTESTO, "prefeitura");
        parametro(ParametroGeralEnum.SENHA_WEB_SERVICE_PROTESTO, "segredo");
        parametro(ParametroGeralEnum.CODIGO_CONVENIO_PROTESTO, "777");
        parametro(ParametroGeralEnum.QTD_MAX_REMESSA_DIA_PROTESTO, "0");

        // The remittance goes out in the name of the principal entidade, so this one takes that place.
        entityManager.createNativeQuery("update entidade set entidadeprincipal = 'N' where entidadeprincipal = 'S'").executeUpdate();
        Cidade sede = cidade(9401L, 4299401L, "Sede");
        Entidade entidade = new Entidade();
        entidade.setId(9401L);
        entidade.setNome("Municipio de Teste");
        entidade.setCnpj("12.345.678/0001-95");
        entidade.setCidade(sede);
        entidade.setEntidadePrincipal(true);
        entityManager.persist(entidade);
        EntidadeTributacao tributacao = new EntidadeTributacao();
        tributacao.setEntidade(entidade);
        tributacao.setExercicio(2024L);
        entityManager.persist(tributacao);
        DocumentoTipo tipo = new DocumentoTipo();
        tipo.setId(9401L);
        tipo.setDescricao("CDA");
        entityManager.persist(tipo);

        ProtestoRemessa remessa = new ProtestoRemessa();
        remessa.setEntidade(9401L);
        remessa.setExercicio(2024L);
        remessa.setUsuario("fiscal");
        remessa.setTipoRemessa(SituacaoProtestoTipoRemessa.R);
        entityManager.persist(remessa);

        Protesto aceito = protesto(remessa, tributacao, tipo, sede, 1L, "52998224725", new BigDecimal("150.25"));
        Protesto recusado = protesto(remessa, tributacao, tipo, cidade(9402L, 4299402L, "Vizinha"), 2L, "11144477735", BigDecimal.ZERO);
        entityManager.flush();
        String nomeArquivo = "B777" + LocalDate.now().format(DateTimeFormatter.ofPattern("ddMM.yy"))
                + (protestoRemessaService.getQtdRemessaPorData(LocalDate.now(), SituacaoProtestoTipoRemessa.R) + 1);

        CraRelatorioRetornoDTO relatorio = integracaoProtestoCraService.enviarRemessa(remessa);

        assertThat(relatorio.getNomeArquivo()).isEqualTo(nomeArquivo);
        assertThat(relatorio.isEnvioComErro()).isFalse();
        Map<String, CraComarcaRetornoDTO> comarcas = relatorio.getComarcas().stream()
                .collect(Collectors.toMap(CraComarcaRetornoDTO::getCodigoMunicipio, Function.identity()));
        assertThat(comarcas.keySet()).containsExactlyInAnyOrder("4299401", "4299402");
        assertThat(comarcas.get("4299401").isRegistrosOk()).isTrue();
        assertThat(comarcas.get("4299401").getOcorrencia()).isEqualTo("REGISTROS OK");
        assertThat(comarcas.get("4299401").getTotalRegistros()).isEqualTo(1L);
        assertThat(comarcas.get("4299402").getCodigo()).isEqualTo("0002");
        assertThat(comarcas.get("4299402").getRegistro()).isEqualTo("tr 2");
        assertThat(comarcas.get("4299402").getOcorrencia()).isEqualTo("VALOR DO TITULO (t17) DEVE SER POSITIVO");

        assertThat(aceito.getSituacao()).isEqualTo(SituacaoProtesto.GERADO);
        assertThat(recusado.getSituacao()).isEqualTo(SituacaoProtesto.AGUARDANDO_PROTOCOLIZACAO);

        ProtestoRemessa enviada = protestoRemessaService.findOne(remessa.getId());
        assertThat(enviada.getArqenvArquivonome()).isEqualTo(nomeArquivo);
        assertThat(enviada.getArqenvData()).isEqualTo(LocalDate.now());
        assertThat(enviada.getArqenvUsuario()).isEqualTo("fiscal");
        assertThat(enviada.getTotalRegistros()).isEqualTo(2L);
        String enviado = new String(enviada.getArqenvArquivo(), StandardCharsets.ISO_8859_1);
        assertThat(enviado).contains("<nome_arquivo>" + nomeArquivo + "</nome_arquivo>", "t17=\"150.25\"", "t25=\"00052998224725\"");
        assertThat(enviada.getXmlRetorno()).contains("REGISTROS OK", "VALOR DO TITULO (t17) DEVE SER POSITIVO");
    }

    private Protesto protesto(ProtestoRemessa remessa, EntidadeTributacao tributacao, DocumentoTipo tipo, Cidade cidade,
                              long numero, String cpf, BigDecimal valor) {
        EnderecoPessoa endereco = new EnderecoPessoa();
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

        Documento documento = new Documento();
        documento.setEntidadeTributacao(tributacao);
        documento.setEntidade(9401L);
        documento.setExercicio(2024L);
        documento.setTipoDocumento(tipo.getId());
        documento.setDocumentoTipo(tipo);
        documento.setDocumento(numero);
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
        protesto.setIdTermoProtestoS3(arquivoClient.criarArquivo(ArquivoNovoRequest
                .builder(Tenant.create(TenantContextHolder.getCurrentTenantId()), Modulo.OXY_TRIBUTOS)
                .fileName("termo-" + numero + ".pdf")
                .content(new ByteArrayInputStream(("%PDF termo " + numero).getBytes(StandardCharsets.UTF_8)))
                .build()).getId());
        ProtestoItem item = new ProtestoItem();
        item.setId(ProtestoItemId.of(protesto, 1L));
        item.setDocumento(documento);
        item.setValor(valor);
        protesto.getProtestoItems().add(item);
        entityManager.persist(protesto);

        ProtestoRemessaItem remessaItem = new ProtestoRemessaItem();
        remessaItem.setSequencia(numero);
        remessaItem.setExercicioDocumento(2024L);
        remessaItem.setTipoDocumento(tipo.getId());
        remessaItem.setDocumento(numero);
        remessaItem.setExercicioProtesto(2024L);
        remessaItem.setCodigoProtesto(numero);
        remessaItem.setVinculo(0L);
        remessaItem.setProtesto(protesto);
        remessaItem.setProtestoRemessa(remessa);
        entityManager.persist(remessaItem);
        return protesto;
    }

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
