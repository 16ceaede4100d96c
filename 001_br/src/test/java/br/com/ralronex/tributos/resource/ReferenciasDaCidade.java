package br.com.ralronex.tributos.resource;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.core.enumerable.common.ModuloEnum;
import br.com.ralronex.tributos.domain.ParametroGeral;
import br.com.ralronex.tributos.domain.ParametroGeralEnum;
import br.com.ralronex.tributos.domain.TipoVinculo;
import br.com.ralronex.tributos.domain.Vinculo;
import br.com.ralronex.tributos.repository.ParametroGeralRepository;
import br.com.ralronex.tributos.repository.VinculoRepository;
import br.com.ralronex.tributos.service.CadastroAvulsoService;

import java.net.BindException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import stubs.signin.TokenIssuer;

/**
 * The signed-in user, reference rows of the town that the registers read (general parameters of the
 * tax module, the principal vínculo), and the search of cadastros by a text.
 */
final class ReferenciasDaCidade {

    private ReferenciasDaCidade() {
    }

    static void servidorDeLogin() throws Exception {
        try {
            TokenIssuer.serve();
        } catch (BindException jaEmExecucao) {
            // the sign-in stand-in already answers on that port
        }
    }

    static HttpHeaders autenticado() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(TokenIssuer.issue("maria", Map.of("usuario_aise", "1234")));
        return headers;
    }

    static void parametro(ParametroGeralRepository repository, ParametroGeralEnum chave, String valor) {
        String modulo = ModuloEnum.MODULO_TRIBUTARIO.getValue();
        ParametroGeral parametro = Optional.ofNullable(repository.findByModuloAndParametro(modulo, chave.getValue()))
                .orElseGet(ParametroGeral::new);
        parametro.setModulo(modulo);
        parametro.setParametro(chave.getValue());
        parametro.setValor(valor);
        repository.save(parametro);
    }

    /**
     * Under the id that the avulso of a new person gives its owner.
     */
    static void vinculoPrincipal(VinculoRepository repository) {
        if (!repository.existsById(CadastroAvulsoService.VINCULO_PRINCIPAL)) {
            Vinculo principal = new Vinculo();
            principal.setId(CadastroAvulsoService.VINCULO_PRINCIPAL);
            principal.setDescricao("PRINCIPAL");
            principal.setTipoVinculo(TipoVinculo.PRINCIPAL);
            repository.save(principal);
        }
    }

    /**
     * A word of letters that no other record holds.
     */
    static String palavraNova() {
        return String.valueOf(System.nanoTime()).chars().skip(5)
                .mapToObj(c -> String.valueOf((char) ('A' + c - '0'))).collect(Collectors.joining());
    }

    /**
     * The cadastros a search resource answers for the text, in its order.
     */
    static List<Map<String, Object>> busca(TestRestTemplate rest, String path, String texto, HttpHeaders headers) {
        return busca(rest, path, (Object) Map.of("search", texto), headers);
    }

    /**
     * The cadastros a search resource answers for the body (an advanced search's items), in its order.
     */
    static List<Map<String, Object>> busca(TestRestTemplate rest, String path, Object corpo, HttpHeaders headers) {
        ResponseEntity<Map> achados = rest.exchange(path, HttpMethod.POST, new HttpEntity<>(corpo, headers), Map.class);
        assertThat(achados.getStatusCode()).isEqualTo(HttpStatus.OK);
        return (List) ((Map) achados.getBody().get("cadastros")).get("content");
    }
}
