// Stand-in for the Banco do Brasil APIs the program calls: OAuth token, boleto registration
// (Cobranças API, with the boleto's Pix QR code when asked), collection QR codes (Pix arrecadação
// API) with their payments, and the Pix API query of a received Pix by end-to-end id.
package stubs.servers.bb;

import stubs.servers.comum.Cobranca;
import stubs.servers.comum.Cobrancas;
import stubs.servers.comum.ErroHttp;
import stubs.servers.comum.Febraban;
import stubs.servers.comum.Tokens;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Settings: BOLETO_BB_OAUTH_URL = http://localhost:8099/bb/oauth/token,
 * BOLETO_BB_EMISSAO = http://localhost:8099/bb/cobrancas/v2/boletos,
 * BOLETO_BB_API_PIX_URL = http://localhost:8099/bb/pix-bb/v1 and
 * BOLETO_BB_CONSULTA_PG_COBRANCA = http://localhost:8099/bb/pix/v2/pix. API calls carry the Bearer
 * token and the gw-dev-app-key query parameter.
 */
@RestController
@RequestMapping("/bb")
public class BancoDoBrasilServer {

    private static final String BANCO = "bb";
    private static final String CODIGO_BANCO = "001";
    private static final long VALIDADE_TOKEN = 600;
    private static final DateTimeFormatter DATA_BB = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final Tokens tokens;
    private final Cobrancas cobrancas;
    private final ObjectMapper mapper;
    /** Registered boletos by numeroTituloCliente: their bar code. */
    private final Map<String, String> boletos = new ConcurrentHashMap<>();
    /** Convênio of each collection QR code, by its conciliation code (txid). */
    private final Map<String, Long> conveniosQrCode = new ConcurrentHashMap<>();

    public BancoDoBrasilServer(Tokens tokens, Cobrancas cobrancas, ObjectMapper mapper) {
        this.tokens = tokens;
        this.cobrancas = cobrancas;
        this.mapper = mapper;
    }

    /**
     * Client credentials grant with the client's id and secret in HTTP Basic.
     */
    @PostMapping(value = "/oauth/token", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public Map<String, Object> token(@RequestHeader(name = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                     @RequestParam MultiValueMap<String, String> form) {
        // Any non-blank client id and secret get a token here, while the bank only accepts the
        // credentials of an application registered with it.
        String[] cliente = Tokens.basic(authorization);
        if (cliente == null || cliente[0].isBlank() || cliente[1].isBlank()) {
            throw new ErroHttp(HttpStatus.UNAUTHORIZED, Map.of("error", "invalid_client", "error_description", "Informe client_id e client_secret em HTTP Basic."));
        }
        if (!"client_credentials".equals(form.getFirst("grant_type"))) {
            throw new ErroHttp(HttpStatus.BAD_REQUEST, Map.of("error", "unsupported_grant_type", "error_description", "Somente client_credentials é aceito."));
        }
        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("access_token", tokens.emitir(BANCO, cliente[0], "cobrancas.boletos-requisicao pix.arrecadacao-requisicao", "access", VALIDADE_TOKEN));
        resposta.put("token_type", "Bearer");
        resposta.put("expires_in", VALIDADE_TOKEN);
        return resposta;
    }

    /**
     * Registers a boleto of a 7-position convênio: numeroTituloCliente is "000" and the 17-digit
     * nosso número (convênio + sequence); the free field is six zeros, that nosso número and the
     * portfolio. With indicadorPix "S" the answer brings the Pix QR code of the boleto.
     */
    @PostMapping("/cobrancas/v2/boletos")
    public Map<String, Object> registrarBoleto(@RequestParam(name = "gw-dev-app-key", required = false) String appKey,
                                               @RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(appKey, headers);
        long convenio = numero(corpo, "numeroConvenio");
        long carteira = numero(corpo, "numeroCarteira");
        if (carteira > 99) {
            throw erro(HttpStatus.BAD_REQUEST, "numeroCarteira", "Carteira deve ter até 2 dígitos.");
        }
        String numeroTitulo = corpo.path("numeroTituloCliente").asText("");
        String convenioSete = Febraban.zeros(String.valueOf(convenio), 7);
        if (!numeroTitulo.matches("000\\d{17}") || !numeroTitulo.substring(3, 10).equals(convenioSete)) {
            throw erro(HttpStatus.BAD_REQUEST, "numeroTituloCliente",
                    "numeroTituloCliente deve ser 000, o convênio " + convenioSete + " e a sequência de 10 dígitos.");
        }
        LocalDate emissao = data(corpo, "dataEmissao");
        LocalDate vencimento = data(corpo, "dataVencimento");
        if (vencimento.isBefore(emissao)) {
            throw erro(HttpStatus.BAD_REQUEST, "dataVencimento", "A data de vencimento não pode ser anterior à data de emissão.");
        }
        BigDecimal valor = valor(corpo, "valorOriginal");
        JsonNode pagador = corpo.path("pagador");
        if (!pagador.path("tipoInscricao").asText("").matches("[12]") || !pagador.hasNonNull("numeroInscricao")
                || pagador.path("nome").asText("").isBlank()) {
            throw erro(HttpStatus.BAD_REQUEST, "pagador", "Pagador deve ter tipoInscricao (1 CPF, 2 CNPJ), numeroInscricao e nome.");
        }
        String nossoNumero = numeroTitulo.substring(3);
        String codigoBarras = Febraban.codigoBarras(CODIGO_BANCO, vencimento, valor,
                "000000" + nossoNumero + Febraban.zeros(String.valueOf(carteira), 2));
        // Registered titles live only in this in-memory map, so after a restart the same
        // numeroTituloCliente can be registered again, which the bank refuses once a nosso número
        // is registered.
        if (boletos.putIfAbsent(numeroTitulo, codigoBarras) != null) {
            throw erro(HttpStatus.BAD_REQUEST, "numeroTituloCliente", "Nosso número " + numeroTitulo + " já registrado para o convênio.");
        }
        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("numero", numeroTitulo);
        resposta.put("numeroCarteira", carteira);
        resposta.put("numeroVariacaoCarteira", corpo.path("numeroVariacaoCarteira").isNumber() ? corpo.get("numeroVariacaoCarteira").asLong() : null);
        resposta.put("codigoCliente", convenio);
        resposta.put("linhaDigitavel", Febraban.linhaDigitavel(codigoBarras));
        resposta.put("codigoBarraNumerico", codigoBarras);
        resposta.put("numeroContratoCobranca", convenio);
        if ("S".equals(corpo.path("indicadorPix").asText())) {
            Cobranca cobranca = new Cobranca();
            cobranca.banco = BANCO;
            cobranca.txid = "BOLETO" + numeroTitulo;
            cobranca.valor = valor;
            cobranca.vencimento = vencimento;
            cobranca.codigoBarras = codigoBarras;
            cobranca.devedor.put("1".equals(pagador.path("tipoInscricao").asText()) ? "cpf" : "cnpj", pagador.path("numeroInscricao").asText());
            cobranca.devedor.put("nome", pagador.path("nome").asText());
            cobrancas.registrar(cobranca);
            conveniosQrCode.put(cobranca.txid, convenio);
            Map<String, Object> qrCode = new LinkedHashMap<>();
            qrCode.put("url", cobranca.location);
            qrCode.put("txId", cobranca.txid);
            qrCode.put("emv", cobranca.copiaECola);
            resposta.put("qrCode", qrCode);
        }
        return resposta;
    }

    /**
     * Creates the collection QR code of a boleto: the guide (bar code), the receiver's key and the
     * amount are required; it expires after quantidadeSegundoExpiracao.
     */
    @PostMapping("/pix-bb/v1/arrecadacao-qrcodes")
    public ResponseEntity<Map<String, Object>> criarQrCode(@RequestParam(name = "gw-dev-app-key", required = false) String appKey,
                                                           @RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(appKey, headers);
        long convenio = numero(corpo, "numeroConvenio");
        String guia = corpo.path("codigoGuiaRecebimento").asText("");
        if (!guia.matches("\\d{44}|\\d{47}|\\d{48}")) {
            throw erro(HttpStatus.BAD_REQUEST, "codigoGuiaRecebimento", "Informe o código de barras (44 dígitos) ou a linha digitável da guia.");
        }
        String chave = corpo.path("codigoSolicitacaoBancoCentralBrasil").asText("");
        if (chave.isBlank()) {
            throw erro(HttpStatus.BAD_REQUEST, "codigoSolicitacaoBancoCentralBrasil", "A chave Pix do recebedor é obrigatória.");
        }
        BigDecimal valor = valor(corpo, "valorOriginalSolicitacao");
        long segundos = corpo.path("quantidadeSegundoExpiracao").asLong(86400);
        if (segundos <= 0) {
            throw erro(HttpStatus.BAD_REQUEST, "quantidadeSegundoExpiracao", "O QR Code já estaria expirado (vencimento passado).");
        }
        Cobranca cobranca = new Cobranca();
        cobranca.banco = BANCO;
        cobranca.txid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        cobranca.chave = chave;
        cobranca.valor = valor;
        cobranca.vencimento = LocalDateTime.now().plusSeconds(segundos).toLocalDate();
        cobranca.codigoBarras = guia;
        if (corpo.hasNonNull("cpfDevedor")) {
            cobranca.devedor.put("cpf", corpo.get("cpfDevedor").asText());
        }
        if (corpo.hasNonNull("cnpjDevedor")) {
            cobranca.devedor.put("cnpj", corpo.get("cnpjDevedor").asText());
        }
        if (corpo.hasNonNull("nomeDevedor")) {
            cobranca.devedor.put("nome", corpo.get("nomeDevedor").asText());
        }
        if (corpo.hasNonNull("descricaoSolicitacaoPagamento")) {
            cobranca.solicitacaoPagador = corpo.get("descricaoSolicitacaoPagamento").asText();
        }
        cobrancas.registrar(cobranca);
        conveniosQrCode.put(cobranca.txid, convenio);
        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("codigoEstadoSolicitacao", 0);
        resposta.put("codigoConciliacaoSolicitante", cobranca.txid);
        resposta.put("numeroVersaoSolicitacaoPagamento", cobranca.revisao + 1);
        resposta.put("linkQrCode", cobranca.location);
        resposta.put("qrCode", cobranca.copiaECola);
        return ResponseEntity.status(HttpStatus.CREATED).body(resposta);
    }

    /**
     * A collection QR code of the convênio with the payments it received (state 0 open, 1 paid).
     */
    @GetMapping("/pix-bb/v1/arrecadacao-qrcodes/{id}")
    public ObjectNode consultarQrCode(@PathVariable String id, @RequestParam(required = false) Long numeroConvenio,
                                      @RequestParam(name = "gw-dev-app-key", required = false) String appKey,
                                      @RequestHeader HttpHeaders headers) {
        autenticar(appKey, headers);
        Cobranca cobranca = cobrancas.buscar(BANCO, id)
                .filter(encontrada -> numeroConvenio != null && numeroConvenio.equals(conveniosQrCode.get(id)))
                .orElseThrow(() -> erro(HttpStatus.NOT_FOUND, "codigoConciliacaoSolicitante",
                        "QR Code " + id + " não encontrado para o convênio " + numeroConvenio + "."));
        ObjectNode resposta = mapper.createObjectNode();
        resposta.put("codigoConciliacaoSolicitante", cobranca.txid);
        resposta.put("codigoEstadoSolicitacao", Cobranca.ATIVA.equals(cobranca.status) ? 0 : 1);
        resposta.put("codigoGuiaRecebimento", cobranca.codigoBarras);
        resposta.put("codigoSolicitacaoBancoCentralBrasil", cobranca.chave);
        resposta.put("valorOriginalSolicitacao", cobranca.valor);
        var pagamentos = resposta.putArray("listaPagamento");
        cobranca.pix.forEach(pix -> pagamentos.add(pagamentoJson(pix)));
        return resposta;
    }

    /**
     * A payment of a collection QR code by end-to-end id.
     */
    @GetMapping("/pix-bb/v1/arrecadacao-qrcodes/pagamentos/{e2e}")
    public ObjectNode consultarPagamento(@PathVariable String e2e, @RequestParam(name = "gw-dev-app-key", required = false) String appKey,
                                         @RequestHeader HttpHeaders headers) {
        autenticar(appKey, headers);
        Cobranca.Pix pix = cobrancas.buscarPix(BANCO, e2e)
                .orElseThrow(() -> erro(HttpStatus.NOT_FOUND, "codigoIdentificadorPagamento", "Pagamento " + e2e + " não encontrado."));
        ObjectNode resposta = pagamentoJson(pix);
        resposta.put("codigoConciliacaoRecebedor", pix.txid);
        resposta.put("codigoChavePixRecebedor", pix.chave);
        return resposta;
    }

    /**
     * A received Pix as the Pix API (BACEN standard, GET /pix/{e2eid}) gives it.
     */
    @GetMapping("/pix/v2/pix/{e2e}")
    public ObjectNode consultarPix(@PathVariable String e2e, @RequestParam(name = "gw-dev-app-key", required = false) String appKey,
                                   @RequestHeader HttpHeaders headers) {
        autenticar(appKey, headers);
        return cobrancas.buscarPix(BANCO, e2e).map(cobrancas::pixJson)
                .orElseThrow(() -> erro(HttpStatus.NOT_FOUND, "e2eid", "Pix " + e2e + " não encontrado."));
    }

    private ObjectNode pagamentoJson(Cobranca.Pix pix) {
        ObjectNode json = mapper.createObjectNode();
        json.put("codigoIdentificadorPagamento", pix.endToEndId);
        json.put("valorPagamento", pix.valor);
        json.put("dataHoraPagamento", pix.horario.withOffsetSameInstant(ZoneOffset.UTC).format(Cobrancas.HORARIO));
        json.put("textoInformacaoPagador", pix.infoPagador);
        json.put("numeroDocumentoPagador", pix.cpf != null ? pix.cpf : pix.cnpj);
        json.put("nomePagador", pix.nome);
        return json;
    }

    private void autenticar(String appKey, HttpHeaders headers) {
        // Any non-blank gw-dev-app-key passes, unlike the bank's gateway, which only accepts the
        // developer application key issued to the client.
        if (appKey == null || appKey.isBlank()) {
            throw new ErroHttp(HttpStatus.UNAUTHORIZED, Map.of("errors", List.of(Map.of("code", "401",
                    "message", "Parâmetro gw-dev-app-key não informado."))));
        }
        tokens.validar(Tokens.bearer(headers.getFirst(HttpHeaders.AUTHORIZATION)), BANCO, "access");
    }

    private static long numero(JsonNode corpo, String campo) {
        if (!corpo.path(campo).canConvertToLong() || corpo.path(campo).asLong() <= 0) {
            throw erro(HttpStatus.BAD_REQUEST, campo, "Campo " + campo + " obrigatório e numérico.");
        }
        return corpo.path(campo).asLong();
    }

    private static BigDecimal valor(JsonNode corpo, String campo) {
        if (!corpo.path(campo).isNumber() || corpo.path(campo).decimalValue().signum() <= 0) {
            throw erro(HttpStatus.BAD_REQUEST, campo, "Campo " + campo + " deve ser um valor positivo.");
        }
        return corpo.path(campo).decimalValue();
    }

    private static LocalDate data(JsonNode corpo, String campo) {
        try {
            return LocalDate.parse(corpo.path(campo).asText(""), DATA_BB);
        } catch (DateTimeParseException e) {
            throw erro(HttpStatus.BAD_REQUEST, campo, "Campo " + campo + " deve estar no formato dd.mm.aaaa.");
        }
    }

    /**
     * Error body of the bank's APIs: a list of "erros" with codigo, versao, mensagem, ocorrencia.
     */
    private static ErroHttp erro(HttpStatus status, String codigo, String mensagem) {
        Map<String, String> erro = new LinkedHashMap<>();
        erro.put("codigo", codigo);
        erro.put("versao", "1");
        erro.put("mensagem", mensagem);
        erro.put("ocorrencia", UUID.randomUUID().toString());
        return new ErroHttp(status, Map.of("erros", List.of(erro)));
    }
}
