// Stand-in for the Itaú Pix API (charges with due date of boletos, received Pix, webhooks) and its
// OAuth token endpoint, as the program's Itaú services call them.
package stubs.servers.itau;

import stubs.servers.comum.Cobranca;
import stubs.servers.comum.Cobrancas;
import stubs.servers.comum.Cobv;
import stubs.servers.comum.ErroHttp;
import stubs.servers.comum.Tokens;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Settings: BOLETO_ITAU_OAUTH_URL = http://localhost:8099/itau/api/oauth/token and
 * BOLETO_ITAU_API_PIX_URL = http://localhost:8099/itau/pix_recebimentos/v2. Calls carry the token
 * as Bearer or, outside the "oxy" environment, in x-sandbox-token, plus x-itau-apikey.
 */
@RestController
@RequestMapping("/itau")
public class ItauServer {

    private static final String BANCO = "itau";
    private static final long VALIDADE_TOKEN = 300;

    private final Tokens tokens;
    private final Cobrancas cobrancas;

    public ItauServer(Tokens tokens, Cobrancas cobrancas) {
        this.tokens = tokens;
        this.cobrancas = cobrancas;
    }

    /**
     * Client credentials grant, with client_id and client_secret in the form.
     */
    @PostMapping(value = "/api/oauth/token", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public Map<String, Object> token(@RequestParam MultiValueMap<String, String> form) {
        String clientId = form.getFirst("client_id");
        if (!"client_credentials".equals(form.getFirst("grant_type"))) {
            throw erroOAuth("unsupported_grant_type", "Somente client_credentials é aceito.");
        }
        // Any non-blank client_secret is accepted and none is checked against registered
        // credentials, as a real OAuth server would do, so a wrong secret never fails here.
        if (isBlank(clientId) || isBlank(form.getFirst("client_secret"))) {
            throw erroOAuth("invalid_client", "client_id e client_secret são obrigatórios.");
        }
        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("access_token", tokens.emitir(BANCO, clientId, "cobv.write pix.read webhook.write", "access", VALIDADE_TOKEN));
        resposta.put("token_type", "Bearer");
        resposta.put("expires_in", VALIDADE_TOKEN);
        resposta.put("active", true);
        return resposta;
    }

    @PutMapping("/pix_recebimentos/v2/cobv/{txid}")
    public ResponseEntity<ObjectNode> criarCobv(@PathVariable String txid, @RequestBody JsonNode corpo,
                                                @RequestHeader HttpHeaders headers) {
        autenticar(headers);
        Cobranca cobranca = cobrancas.registrar(Cobv.criar(BANCO, txid, corpo));
        return ResponseEntity.status(HttpStatus.CREATED).body(cobrancas.cobvJson(cobranca));
    }

    /**
     * Changes the fields sent (the program sends only infoAdicionais with the new bar code).
     */
    @PatchMapping("/pix_recebimentos/v2/cobv/{txid}")
    public ObjectNode revisarCobv(@PathVariable String txid, @RequestBody JsonNode corpo,
                                  @RequestHeader HttpHeaders headers) {
        autenticar(headers);
        Cobranca atual = cobrancas.buscar(BANCO, txid)
                .orElseThrow(() -> Cobv.naoEncontrado("CobVNaoEncontrado", "Cobrança não encontrada.",
                        "Nenhuma cobrança com vencimento encontrada para o txid " + txid + "."));
        return cobrancas.cobvJson(cobrancas.registrar(Cobv.revisar(atual, corpo)));
    }

    @GetMapping("/pix_recebimentos/v2/cobv/{txid}")
    public ObjectNode consultarCobv(@PathVariable String txid, @RequestHeader HttpHeaders headers) {
        autenticar(headers);
        return cobrancas.buscar(BANCO, txid).map(cobrancas::cobvJson)
                .orElseThrow(() -> Cobv.naoEncontrado("CobVNaoEncontrado", "Cobrança não encontrada.",
                        "Nenhuma cobrança com vencimento encontrada para o txid " + txid + "."));
    }

    @GetMapping("/pix_recebimentos/v2/pix/{e2eid}")
    public ObjectNode consultarPix(@PathVariable String e2eid, @RequestHeader HttpHeaders headers) {
        autenticar(headers);
        return cobrancas.buscarPix(BANCO, e2eid).map(cobrancas::pixJson)
                .orElseThrow(() -> Cobv.naoEncontrado("PixNaoEncontrado", "Pix não encontrado.",
                        "Nenhum Pix encontrado para o identificador " + e2eid + "."));
    }

    /**
     * Registers webhookUrl for the key. As the Pix API defines, received Pix are then posted to
     * webhookUrl + "/pix".
     */
    @PutMapping("/pix_recebimentos/v2/webhook/{chave}")
    public ResponseEntity<Void> registrarWebhook(@PathVariable String chave, @RequestBody JsonNode corpo,
                                                 @RequestHeader HttpHeaders headers) {
        autenticar(headers);
        String url = corpo.path("webhookUrl").asText("");
        if (!url.matches("https?://.+")) {
            throw Cobv.problema(List.of(Cobv.violacao("webhookUrl", "Informe uma URL http(s) válida.", url)));
        }
        cobrancas.registrarWebhook(BANCO, chave, url.replaceAll("/+$", "") + "/pix");
        return ResponseEntity.ok().build();
    }

    @DeleteMapping("/pix_recebimentos/v2/webhook/{chave}")
    public ResponseEntity<Void> removerWebhook(@PathVariable String chave, @RequestHeader HttpHeaders headers) {
        autenticar(headers);
        if (!cobrancas.removerWebhook(BANCO, chave)) {
            throw Cobv.naoEncontrado("WebhookNaoEncontrado", "Webhook não encontrado.", "Nenhum webhook registrado para a chave " + chave + ".");
        }
        return ResponseEntity.noContent().build();
    }

    private void autenticar(HttpHeaders headers) {
        String token = Tokens.bearer(headers.getFirst(HttpHeaders.AUTHORIZATION));
        if (token == null) {
            token = headers.getFirst("x-sandbox-token");
        }
        Map<String, String> claims = tokens.validar(token, BANCO, "access");
        if (!claims.get("sub").equals(headers.getFirst("x-itau-apikey"))) {
            throw Tokens.naoAutorizado("x-itau-apikey não corresponde ao cliente do token.");
        }
    }

    private static ErroHttp erroOAuth(String erro, String descricao) {
        return new ErroHttp(HttpStatus.BAD_REQUEST, Map.of("error", erro, "error_description", descricao));
    }

    private static boolean isBlank(String texto) {
        return texto == null || texto.isBlank();
    }
}
