/*
 * Creates real-estate cadastros through POST /api/elogeo/cadastro and finds each one by its
 * owner's surname. A login server is started once for the class. Before each test, parameters and
 * the principal vínculo are set, a configuration for the inscrição cadastral is saved if none can
 * be read, and distrito, setor and quadra "9" are created if absent. cria posts one fixed lot in
 * that quadra with a single owner. The test uses cria first without and then with a principal
 * owner for two new people, and compares the 400 and 201 responses.
 */
package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.tributos.domain.Distrito;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.Setor;
import br.com.ralronex.tributos.domain.SetorQuadra;
import br.com.ralronex.tributos.repository.ParametroGeralRepository;
import br.com.ralronex.tributos.repository.VinculoRepository;
import br.com.ralronex.tributos.service.DistritoService;
import br.com.ralronex.tributos.service.SetorService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * A real-estate cadastro created by Geomais (POST /api/elogeo/cadastro) with its owners, and found by
 * its owner's name.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CadastroGeomaisResourceTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ParametroGeralRepository parametroGeralRepository;
    @Autowired
    private VinculoRepository vinculoRepository;
    @Autowired
    private DistritoService distritoService;
    @Autowired
    private SetorService setorService;

    @BeforeAll
    static void servidorDeLogin() throws Exception {
        // Runs once, before any test in the class, through the static @BeforeAll hook.
        ReferenciasDaCidade.servidorDeLogin();
    }

    /**
     * Parameters, vínculo, the inscrição's configuration, and distrito 9 with its setor 9 and quadra 9.
     */
    @BeforeEach
    void referencias() throws Exception {
        ReferenciasDaCidade.parametro(parametroGeralRepository, ParametroGeralEnum.UTILIZA_TESTADA_GENERICA, "N");
        ReferenciasDaCidade.parametro(parametroGeralRepository, ParametroGeralEnum.CASAS_DECIMAIS_IMOBILIARIO, "2");
        ReferenciasDaCidade.parametro(parametroGeralRepository, ParametroGeralEnum.VALIDA_INSCRICAO_DUPLICADA, "N");
        ReferenciasDaCidade.vinculoPrincipal(vinculoRepository);
        HttpHeaders headers = ReferenciasDaCidade.autenticado();
        // A GET that does not return OK means no configuration can be read. Only then is one
        // saved, so later runs leave an existing configuration alone.
        if (rest.exchange("/api/inscricao-cadastral/configuracao", HttpMethod.GET, new HttpEntity<>(headers), String.class)
                .getStatusCode() != HttpStatus.OK) {
            // Distrito, setor, quadra, lote and unidade all share this active two-character part,
            // while the quadrícula is saved inactive.
            Map<String, Object> parte = Map.of("descricao", "Parte", "tamanho", 2, "ativo", true);
            rest.exchange("/api/inscricao-cadastral/configuracao/salvar", HttpMethod.PUT, new HttpEntity<>(Map.of("id", 1,
                    "quadricula", Map.of("descricao", "Quadrícula", "tamanho", 2, "ativo", false), "distrito", parte,
                    "setor", parte, "quadra", parte, "lote", parte, "unidade", parte), headers), String.class);
        }
        // Checking the distrito first means the setup creates the rows only once, even though it
        // runs before every test.
        if (distritoService.findById("9").isEmpty()) {
            Distrito distrito = new Distrito();
            distrito.setDistrito("9");
            distrito.setDescricao("DISTRITO 9");
            Setor setor = new Setor();
            setor.setSetor("9");
            // The distrito is saved first, and the value save returns is set on the setor, so the
            // setor refers to the stored distrito.
            setor.setDistrito(distritoService.save(distrito, null));
            SetorQuadra quadra = new SetorQuadra();
            quadra.setQuadra("9");
            // The quadra repeats the distrito and setor codes "9" and goes in through the setor's
            // list of quadras, which setorService.save stores along with the setor.
            quadra.setCodigoDistrito("9");
            quadra.setCodigoSetor("9");
            setor.getQuadras().add(quadra);
            setorService.save(setor, null);
        }
    }

    /**
     * Every call sends the same inscrição parts (9/9/9, lote 1, unidade 1), with
     * VALIDA_INSCRICAO_DUPLICADA set to "N" in the setup. Only the cadastroGeral changes, taken as
     * nanoTime modulo 10^9 plus 1.
     */
    private ResponseEntity<Map> cria(Object pessoa, boolean principal, HttpHeaders headers) {
        Map<String, Object> imobiliario = Map.of("distrito", "9", "setor", "9", "quadra", "9", "lote", "1", "unidade", "1",
                "numero", "10", "areaLote", 360);
        // The one owner has "principal" taken from the argument, and that flag decides between the
        // 400 and the 201 in the test.
        return rest.exchange("/api/elogeo/cadastro", HttpMethod.POST, new HttpEntity<>(Map.of("cadastroGeral", System.nanoTime() % 1_000_000_000L + 1,
                "imobiliario", imobiliario, "proprietarios", List.of(Map.of("id", pessoa, "principal", principal))), headers), Map.class);
    }

    @Test
    void criaComProprietarioPrincipalEAchaPeloNome() throws Exception {
        HttpHeaders headers = ReferenciasDaCidade.autenticado();
        // Maps each surname to the id of the cadastro created for it, so the searches can run
        // after both cadastros exist.
        Map<String, Object> criados = new HashMap<>();
        for (String sobrenome : List.of(ReferenciasDaCidade.palavraNova(), ReferenciasDaCidade.palavraNova())) {
            Object pessoa = rest.exchange("/api/pessoa", HttpMethod.POST, new HttpEntity<>(Map.of("nome", "RUI " + sobrenome,
                    "cnpjCpf", String.format("%011d", System.nanoTime() % 100_000_000_000L), "inativo", false), headers), Map.class)
                    .getBody().get("id");
            // The same person is sent first with principal false, which must be refused with the
            // given message, and then with true.
            ResponseEntity<Map> semPrincipal = cria(pessoa, false, headers);
            assertThat(semPrincipal.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            assertThat(semPrincipal.getBody()).containsEntry("message", "Não há um proprietário marcado como principal");

            ResponseEntity<Map> criado = cria(pessoa, true, headers);
            assertThat(criado.getStatusCode()).isEqualTo(HttpStatus.CREATED);
            assertThat((Map) criado.getBody().get("pessoa")).containsEntry("id", pessoa);
            // The owner list returned must hold only the one person sent, now marked principal.
            assertThat((List<Map>) criado.getBody().get("proprietarios")).singleElement()
                    .satisfies(dono -> assertThat(dono).containsEntry("id", pessoa).containsEntry("principal", true));
            // Stored under the surname so the search at the end can expect this id as the first
            // hit for that name.
            criados.put(sobrenome, criado.getBody().get("id"));
        }
        // every imobiliário matches the search; each owner's name ranks its own cadastro first
        criados.forEach((sobrenome, id) -> assertThat(ReferenciasDaCidade.busca(rest, "/api/cadastro-imobiliario/search", sobrenome, headers)
                .get(0)).containsEntry("idCadastro", id));
    }
}
