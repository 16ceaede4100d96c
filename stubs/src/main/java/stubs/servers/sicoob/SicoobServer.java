// Stand-in for the Sicoob Pix API (charges with due date of boletos, received Pix, webhooks) and
// its OAuth token endpoint, as the program's Sicoob services call them.
package stubs.servers.sicoob;

import stubs.servers.comum.Cobranca;
import stubs.servers.comum.Cobrancas;
import stubs.servers.comum.Cobv;
import stubs.servers.comum.ErroHttp;
import stubs.servers.comum.Tokens;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Settings: BOLETO_SICOOB_OAUTH_URL = http://localhost:8099/sicoob/auth/token,
 * BOLETO_SICOOB_API_PIX_URL = http://localhost:8099/sicoob/pix/api/v2/cobv,
 * BOLETO_SICOOB_API_PIX_PAGO_URL = http://localhost:8099/sicoob/pix/api/v2 and
 * BOLETO_SICOOB_API_PIX_WEBHOOK = http://localhost:8099/sicoob/pix/api/v2/webhook. Calls carry the
 * Bearer token and the client_id header.
 */
@RestController
@RequestMapping("/sicoob")
public class SicoobServer {

    private static final String BANCO = "sicoob";
    private static final long VALIDADE_TOKEN = 300;

    private final Tokens tokens;
    private final Cobrancas cobrancas;
    private final ObjectMapper mapper;

    public SicoobServer(Tokens tokens, Cobrancas cobrancas, ObjectMapper mapper) {
        this.tokens = tokens;
        this.cobrancas = cobrancas;
        this.mapper = mapper;
    }

    /**
     * Client credentials grant: the client is identified by client_id (the bank identifies it by
     * its certificate as well); the scopes asked are granted.
     */
    @PostMapping(value = "/auth/token", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public Map<String, Object> token(@RequestParam MultiValueMap<String, String> form) {
        String clientId = form.getFirst("client_id");
        if (!"client_credentials".equals(form.getFirst("grant_type"))) {
            throw new ErroHttp(HttpStatus.BAD_REQUEST, Map.of("error", "unsupported_grant_type", "message", "Somente client_credentials é aceito."));
        }
        // Any non-blank client_id gets a token, with no secret or client certificate checked, so
        // this stub never rejects an unknown client.
        if (clientId == null || clientId.isBlank()) {
            throw new ErroHttp(HttpStatus.UNAUTHORIZED, Map.of("error", "invalid_client", "message", "client_id não informado."));
        }
        String escopo = form.getFirst("scope") == null ? "" : form.getFirst("scope");
        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("access_token", tokens.emitir(BANCO, clientId, escopo, "access", VALIDADE_TOKEN));
        resposta.put("expires_in", VALIDADE_TOKEN);
        resposta.put("token_type", "Bearer");
        resposta.put("scope", escopo);
        return resposta;
    }

    /**
     * The answer carries the copia e cola text as "brcode", as this bank names it.
     */
    @PutMapping("/pix/api/v2/cobv/{txid}")
    public ResponseEntity<ObjectNode> criarCobv(@PathVariable String txid, @RequestBody JsonNode corpo, @RequestHeader HttpHeaders headers) {
        autenticar(headers, "cobv.write");
        Cobranca cobranca = cobrancas.registrar(Cobv.criar(BANCO, txid, corpo));
        ObjectNode resposta = cobrancas.cobvJson(cobranca);
        resposta.put("brcode", cobranca.copiaECola);
        return ResponseEntity.status(HttpStatus.CREATED).body(resposta);
    }

    /**
     * The Pix received between inicio and fim (RFC 3339), paged from page 0.
     */
    @GetMapping("/pix/api/v2/pix")
    public ObjectNode listarPix(@RequestParam String inicio, @RequestParam String fim,
                                @RequestParam(name = "paginacao.paginaAtual", defaultValue = "0") int pagina,
                                @RequestParam(name = "paginacao.itensPorPagina", defaultValue = "100") int itensPorPagina,
                                @RequestHeader HttpHeaders headers) {
        autenticar(headers, "pix.read");
        Instant de = instante("inicio", inicio);
        Instant ate = instante("fim", fim);
        if (pagina < 0 || itensPorPagina < 1 || itensPorPagina > 1000) {
            throw Cobv.problema(List.of(Cobv.violacao("paginacao", "Página a partir de 0 e de 1 a 1000 itens por página.", pagina + "/" + itensPorPagina)));
        }
        // fim is taken as the last instant of the period, so it is included.
        List<Cobranca.Pix> recebidos = cobrancas.listarPix(BANCO, de, ate.plusMillis(1));
        ObjectNode resposta = mapper.createObjectNode();
        ObjectNode parametros = resposta.putObject("parametros");
        parametros.put("inicio", inicio);
        parametros.put("fim", fim);
        ObjectNode paginacao = parametros.putObject("paginacao");
        paginacao.put("paginaAtual", pagina);
        paginacao.put("itensPorPagina", itensPorPagina);
        paginacao.put("quantidadeDePaginas", (recebidos.size() + itensPorPagina - 1) / itensPorPagina);
        paginacao.put("quantidadeTotalDeItens", recebidos.size());
        var pix = resposta.putArray("pix");
        recebidos.stream().skip((long) pagina * itensPorPagina).limit(itensPorPagina).forEach(recebido -> pix.add(cobrancas.pixJson(recebido)));
        return resposta;
    }

    @GetMapping("/pix/api/v2/pix/{e2eid}")
    public ObjectNode consultarPix(@PathVariable String e2eid, @RequestHeader HttpHeaders headers) {
        autenticar(headers, "pix.read");
        return cobrancas.buscarPix(BANCO, e2eid).map(cobrancas::pixJson)
                .orElseThrow(() -> Cobv.naoEncontrado("PixNaoEncontrado", "Pix não encontrado.",
                        "Nenhum Pix encontrado para o identificador " + e2eid + "."));
    }

    /**
     * Registers webhookUrl for the key; received Pix are posted to it as registered.
     */
    @PutMapping("/pix/api/v2/webhook/{chave}")
    public ResponseEntity<Void> registrarWebhook(@PathVariable String chave, @RequestBody JsonNode corpo, @RequestHeader HttpHeaders headers) {
        autenticar(headers, "webhook.write");
        String url = corpo.path("webhookUrl").asText("");
        if (!url.matches("https?://.+")) {
            throw Cobv.problema(List.of(Cobv.violacao("webhookUrl", "Informe uma URL http(s) válida.", url)));
        }
        cobrancas.registrarWebhook(BANCO, chave, url);
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping("/pix/api/v2/webhook/{chave}")
    public ResponseEntity<Void> removerWebhook(@PathVariable String chave, @RequestHeader HttpHeaders headers) {
        autenticar(headers, "webhook.write");
        if (!cobrancas.removerWebhook(BANCO, chave)) {
            throw Cobv.naoEncontrado("WebhookNaoEncontrado", "Webhook não encontrado.", "Nenhum webhook registrado para a chave " + chave + ".");
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * The token must be this bank's, for the client of the client_id header and with the scope.
     */
    private void autenticar(HttpHeaders headers, String escopo) {
        Map<String, String> claims = tokens.validar(Tokens.bearer(headers.getFirst(HttpHeaders.AUTHORIZATION)), BANCO, "access");
        if (!claims.get("sub").equals(headers.getFirst("client_id"))) {
            throw Tokens.naoAutorizado("O header client_id não corresponde ao cliente do token.");
        }
        if (!List.of(claims.get("scope").split(" ")).contains(escopo)) {
            throw new ErroHttp(HttpStatus.FORBIDDEN, Map.of("error", "insufficient_scope", "message", "O token não tem o escopo " + escopo + "."));
        }
    }

    private static Instant instante(String campo, String texto) {
        try {
            return OffsetDateTime.parse(texto).toInstant();
        } catch (DateTimeParseException e) {
            throw Cobv.problema(List.of(Cobv.violacao(campo, "Data e hora fora do formato RFC 3339.", texto)));
        }
    }
}
