// Stand-in for the Sicredi APIs the program calls: the e-commerce boleto service (transaction key
// login, registration, instruction command), the collection API v1 (password/refresh token and
// registration of hybrid boleto + Pix) and the Pix API (client credentials token, charges with
// due date).
package stubs.servers.sicredi;

import stubs.servers.comum.Cobranca;
import stubs.servers.comum.Cobrancas;
import stubs.servers.comum.Cobv;
import stubs.servers.comum.ErroHttp;
import stubs.servers.comum.Febraban;
import stubs.servers.comum.Tokens;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Settings: REMESSA_URL_SICREDI_LOGIN = http://localhost:8099/sicredi/ecomm/v1/boleto/autenticacao,
 * REMESSA_URL_SICREDI_EMISSAO = http://localhost:8099/sicredi/ecomm/v1/boleto/emissao,
 * REMESSA_URL_SICREDI_COM_INST = http://localhost:8099/sicredi/ecomm/v1/boleto/comandoinstrucao,
 * BOLETO_SICREDI_API_PIX_URL = http://localhost:8099/sicredi/api and
 * PIX_SICREDI_URL = http://localhost:8099/sicredi/pix.
 */
@RestController
@RequestMapping("/sicredi")
public class SicrediServer {

    private static final String BANCO = "sicredi";
    private static final String CODIGO_BANCO = "748";
    private static final DateTimeFormatter DATA_BR = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final long VALIDADE_TOKEN = 300;
    private static final long VALIDADE_REFRESH = 1800;

    private final Tokens tokens;
    private final Cobrancas cobrancas;
    /** Registered boletos by cooperativa/posto/beneficiário/nosso número. */
    private final Map<String, Boleto> boletos = new ConcurrentHashMap<>();
    /** Last sequence of nosso número the bank gave, by cooperativa/posto/beneficiário/year. */
    private final Map<String, Integer> sequencias = new ConcurrentHashMap<>();

    /**
     * Boletos and nosso número sequences live only in this object's in-memory maps, so a restart
     * of the stub forgets every registration, unlike the bank.
     */
    public SicrediServer(Tokens tokens, Cobrancas cobrancas) {
        this.tokens = tokens;
        this.cobrancas = cobrancas;
    }

    // ----- e-commerce boleto service -----

    /**
     * Exchanges the master key (header token) for a transaction key valid until the end of the day.
     */
    @PostMapping("/ecomm/v1/boleto/autenticacao")
    public Map<String, String> autenticacao(@RequestHeader(name = "token", required = false) String chaveMaster) {
        // Any non-blank master key is exchanged for a transaction key; the stub keeps no list of
        // valid master keys, so an unknown key never fails here as it would at the bank.
        if (chaveMaster == null || chaveMaster.isBlank()) {
            throw erro(HttpStatus.UNAUTHORIZED, "AUTENTICACAO", "Chave master não informada.", "token");
        }
        LocalDateTime expiracao = LocalDate.now().atTime(23, 59, 59);
        long segundos = ChronoUnit.SECONDS.between(LocalDateTime.now(), expiracao);
        Map<String, String> resposta = new LinkedHashMap<>();
        resposta.put("chaveTransacao", tokens.emitir(BANCO, "ecomm", "cobranca", "transacao", Math.max(segundos, 1)));
        resposta.put("dataExpiracao", expiracao.toString());
        return resposta;
    }

    /**
     * Registers a boleto whose nosso número (year, byte, sequence and check digit) the beneficiary
     * made, and answers its bar code and linha digitável.
     */
    @PostMapping("/ecomm/v1/boleto/emissao")
    public Map<String, Object> emissao(@RequestHeader(name = "token", required = false) String chaveTransacao, @RequestBody JsonNode corpo) {
        validarChaveTransacao(chaveTransacao);
        String agencia = exigir(corpo, "agencia", "\\d{4}");
        String posto = exigir(corpo, "posto", "\\d{2}");
        String cedente = exigir(corpo, "cedente", "\\d{5}");
        String nossoNumero = exigir(corpo, "nossoNumero", "\\d{9}");
        String tipoPessoa = exigir(corpo, "tipoPessoa", "[12]");
        exigir(corpo, "cpfCnpj", "1".equals(tipoPessoa) ? "\\d{11}" : "\\d{14}");
        exigir(corpo, "nome", ".*\\S.*");
        LocalDate vencimento = data(exigir(corpo, "dataVencimento", ".+"), DATA_BR, "dataVencimento");
        BigDecimal valor = valor(corpo, "valor");
        String dv = digitoNossoNumero(agencia + posto + cedente + nossoNumero.substring(0, 8));
        if (!dv.equals(nossoNumero.substring(8))) {
            throw erro(HttpStatus.UNPROCESSABLE_ENTITY, "VALIDACAO", "Dígito verificador do nosso número inválido; esperado " + dv + ".", "nossoNumero");
        }
        Boleto boleto = registrar(agencia, posto, cedente, nossoNumero, vencimento, valor);
        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("linhaDigitavel", boleto.linhaDigitavel);
        resposta.put("codigoBarra", boleto.codigoBarras);
        resposta.put("nossoNumero", nossoNumero);
        resposta.put("seuNumero", corpo.path("seuNumero").asText(null));
        resposta.put("dataDocumento", LocalDate.now().format(DATA_BR));
        resposta.put("valorDocumento", valor.toPlainString());
        return resposta;
    }

    /**
     * Carries out an instruction on a registered boleto; ALTERACAO_VENCIMENTO moves its due date
     * (complementoInstrucao, dd/MM/yyyy), which gives it a new bar code.
     */
    @PostMapping("/ecomm/v1/boleto/comandoinstrucao")
    public Map<String, String> comandoInstrucao(@RequestHeader(name = "token", required = false) String chaveTransacao, @RequestBody JsonNode corpo) {
        validarChaveTransacao(chaveTransacao);
        String agencia = exigir(corpo, "agencia", "\\d{4}");
        String posto = exigir(corpo, "posto", "\\d{2}");
        String cedente = exigir(corpo, "cedente", "\\d{5}");
        String nossoNumero = exigir(corpo, "nossoNumero", "\\d{9}");
        String instrucao = exigir(corpo, "instrucaoComando", ".+");
        Boleto boleto = boletos.get(chave(agencia, posto, cedente, nossoNumero));
        if (boleto == null) {
            throw erro(HttpStatus.NOT_FOUND, "NAO_ENCONTRADO", "Boleto não registrado para o beneficiário.", "nossoNumero");
        }
        if (!"ALTERACAO_VENCIMENTO".equals(instrucao)) {
            throw erro(HttpStatus.UNPROCESSABLE_ENTITY, "VALIDACAO", "Instrução não suportada: " + instrucao, "instrucaoComando");
        }
        LocalDate vencimento = data(exigir(corpo, "complementoInstrucao", ".+"), DATA_BR, "complementoInstrucao");
        if (vencimento.isBefore(LocalDate.now())) {
            throw erro(HttpStatus.UNPROCESSABLE_ENTITY, "VALIDACAO", "O novo vencimento não pode ser anterior à data atual.", "complementoInstrucao");
        }
        boleto.vencimento = vencimento;
        calcularCodigos(boleto);
        Map<String, String> resposta = new LinkedHashMap<>();
        resposta.put("codigo", "0000");
        resposta.put("mensagem", String.format("Vencimento alterado para %s; nova linha digitável %s.", vencimento.format(DATA_BR), boleto.linhaDigitavel));
        resposta.put("parametro", nossoNumero);
        return resposta;
    }

    // ----- collection API v1 (hybrid boleto) -----

    /**
     * Password grant (username = beneficiary code followed by the cooperative, password = access
     * code) or refresh_token grant; x-api-key identifies the application.
     */
    @PostMapping(value = "/api/auth/openapi/token", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public Map<String, Object> tokenCobranca(@RequestHeader(name = "x-api-key", required = false) String apiKey,
                                             @RequestParam MultiValueMap<String, String> form) {
        if (apiKey == null || apiKey.isBlank()) {
            throw new ErroHttp(HttpStatus.UNAUTHORIZED, Map.of("error", "invalid_client", "error_description", "x-api-key não informada."));
        }
        String usuario;
        if ("password".equals(form.getFirst("grant_type"))) {
            usuario = form.getFirst("username");
            // Only the nine-digit form of username and a non-blank password are checked; no access
            // code is compared, so any password succeeds, unlike the bank.
            if (usuario == null || !usuario.matches("\\d{9}") || form.getFirst("password") == null || form.getFirst("password").isBlank()) {
                throw new ErroHttp(HttpStatus.UNAUTHORIZED, Map.of("error", "invalid_grant",
                        "error_description", "Informe username (beneficiário de 5 dígitos seguido da cooperativa de 4) e password."));
            }
        } else if ("refresh_token".equals(form.getFirst("grant_type"))) {
            try {
                usuario = tokens.validar(form.getFirst("refresh_token"), BANCO, "refresh").get("sub");
            } catch (ErroHttp e) {
                throw new ErroHttp(HttpStatus.BAD_REQUEST, Map.of("error", "invalid_grant", "error_description", "Refresh token inválido ou expirado."));
            }
        } else {
            throw new ErroHttp(HttpStatus.BAD_REQUEST, Map.of("error", "unsupported_grant_type", "error_description", "Use password ou refresh_token."));
        }
        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("access_token", tokens.emitir(BANCO, usuario, "cobranca", "access", VALIDADE_TOKEN));
        resposta.put("token_type", "bearer");
        resposta.put("expires_in", VALIDADE_TOKEN);
        resposta.put("refresh_token", tokens.emitir(BANCO, usuario, "cobranca", "refresh", VALIDADE_REFRESH));
        resposta.put("refresh_expires_in", VALIDADE_REFRESH);
        resposta.put("scope", "cobranca");
        return resposta;
    }

    /**
     * Registers a hybrid boleto: the bank gives the nosso número, and the Pix charge of the boleto
     * (txid and copia e cola) comes with the bar code.
     */
    @PostMapping("/api/cobranca/boleto/v1/boletos")
    public Map<String, Object> boletoHibrido(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        Map<String, String> claims = tokens.validar(Tokens.bearer(headers.getFirst(HttpHeaders.AUTHORIZATION)), BANCO, "access");
        String cooperativa = headers.getFirst("cooperativa");
        String posto = headers.getFirst("posto");
        String beneficiario = headers.getFirst("codigoBeneficiario");
        if (cooperativa == null || !cooperativa.matches("\\d{4}") || posto == null || !posto.matches("\\d{2}")
                || beneficiario == null || !beneficiario.matches("\\d{5}")) {
            throw erro(HttpStatus.BAD_REQUEST, "VALIDACAO", "Headers cooperativa (4 dígitos), posto (2) e codigoBeneficiario (5) são obrigatórios.", "headers");
        }
        if (!claims.get("sub").equals(beneficiario + cooperativa)) {
            throw erro(HttpStatus.FORBIDDEN, "AUTORIZACAO", "O token não é do beneficiário " + beneficiario + " da cooperativa " + cooperativa + ".", "codigoBeneficiario");
        }
        if (!beneficiario.equals(corpo.path("codigoBeneficiario").asText())) {
            throw erro(HttpStatus.UNPROCESSABLE_ENTITY, "VALIDACAO", "codigoBeneficiario do corpo difere do header.", "codigoBeneficiario");
        }
        if (!"HIBRIDO".equals(corpo.path("tipoCobranca").asText())) {
            throw erro(HttpStatus.UNPROCESSABLE_ENTITY, "VALIDACAO", "Somente tipoCobranca HIBRIDO traz o QR Code Pix.", "tipoCobranca");
        }
        JsonNode pagador = corpo.path("pagador");
        String documento = pagador.path("documento").asText("");
        if (!documento.matches("\\d{11}|\\d{14}") || pagador.path("nome").asText("").isBlank()) {
            throw erro(HttpStatus.UNPROCESSABLE_ENTITY, "VALIDACAO", "Pagador sem documento (CPF ou CNPJ) ou nome.", "pagador");
        }
        LocalDate vencimento = data(exigir(corpo, "dataVencimento", ".+"), DateTimeFormatter.ISO_LOCAL_DATE, "dataVencimento");
        BigDecimal valor = valor(corpo, "valor");

        String ano = String.format("%02d", LocalDate.now().getYear() % 100);
        // The next sequence of the year whose number no boleto of the beneficiary holds yet.
        String nossoNumero;
        do {
            int sequencia = sequencias.merge(cooperativa + posto + beneficiario + ano, 1, Integer::sum);
            String semDigito = ano + "2" + String.format("%05d", sequencia);
            nossoNumero = semDigito + digitoNossoNumero(cooperativa + posto + beneficiario + semDigito);
        } while (boletos.containsKey(chave(cooperativa, posto, beneficiario, nossoNumero)));
        Boleto boleto = registrar(cooperativa, posto, beneficiario, nossoNumero, vencimento, valor);

        Cobranca cobranca = new Cobranca();
        cobranca.banco = BANCO;
        cobranca.txid = UUID.randomUUID().toString().replace("-", "");
        cobranca.valor = valor;
        cobranca.vencimento = vencimento;
        cobranca.codigoBarras = boleto.codigoBarras;
        cobranca.devedor.put(documento.length() == 11 ? "cpf" : "cnpj", documento);
        cobranca.devedor.put("nome", pagador.path("nome").asText());
        cobrancas.registrar(cobranca);

        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("txid", cobranca.txid);
        resposta.put("qrCode", cobranca.copiaECola);
        resposta.put("linhaDigitavel", boleto.linhaDigitavel);
        resposta.put("codigoBarras", boleto.codigoBarras);
        resposta.put("cooperativa", cooperativa);
        resposta.put("posto", posto);
        resposta.put("nossoNumero", nossoNumero);
        resposta.put("seuNumero", corpo.path("seuNumero").asText(null));
        resposta.put("valorDocumento", valor.toPlainString());
        return resposta;
    }

    // ----- Pix API -----

    /**
     * Client credentials grant with the client's id and secret in HTTP Basic.
     */
    @PostMapping(value = "/pix/oauth/token", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public Map<String, Object> tokenPix(@RequestHeader(name = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                        @RequestParam MultiValueMap<String, String> form) {
        String[] cliente = Tokens.basic(authorization);
        // Any non-blank client id and secret in Basic pass, since the stub holds no registered
        // clients to compare them with.
        if (cliente == null || cliente[0].isBlank() || cliente[1].isBlank()) {
            throw new ErroHttp(HttpStatus.UNAUTHORIZED, Map.of("error", "invalid_client", "error_description", "Informe client_id e client_secret em HTTP Basic."));
        }
        if (!"client_credentials".equals(form.getFirst("grant_type"))) {
            throw new ErroHttp(HttpStatus.BAD_REQUEST, Map.of("error", "unsupported_grant_type", "error_description", "Somente client_credentials é aceito."));
        }
        String escopo = form.getFirst("scope") == null ? "" : form.getFirst("scope").replace('+', ' ');
        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("access_token", tokens.emitir(BANCO, cliente[0], escopo, "access-pix", VALIDADE_TOKEN));
        resposta.put("token_type", "Bearer");
        resposta.put("expires_in", VALIDADE_TOKEN);
        resposta.put("scope", escopo);
        return resposta;
    }

    @PutMapping("/pix/api/v2/cobv/{txid}")
    public ResponseEntity<ObjectNode> criarCobv(@PathVariable String txid, @RequestBody JsonNode corpo, @RequestHeader HttpHeaders headers) {
        // Only the bank and kind of the token are checked, not its scope, while the Pix API asks
        // for cobv.write on this call, so a token issued with any scope works here.
        tokens.validar(Tokens.bearer(headers.getFirst(HttpHeaders.AUTHORIZATION)), BANCO, "access-pix");
        Cobranca cobranca = cobrancas.registrar(Cobv.criar(BANCO, txid, corpo));
        return ResponseEntity.status(HttpStatus.CREATED).body(cobrancas.cobvJson(cobranca));
    }

    // ----- boletos -----

    /**
     * A registered boleto of the bank.
     */
    private static class Boleto {
        String agencia;
        String posto;
        String cedente;
        String nossoNumero;
        LocalDate vencimento;
        BigDecimal valor;
        String codigoBarras;
        String linhaDigitavel;
    }

    private Boleto registrar(String agencia, String posto, String cedente, String nossoNumero, LocalDate vencimento, BigDecimal valor) {
        if (vencimento.isBefore(LocalDate.now())) {
            throw erro(HttpStatus.UNPROCESSABLE_ENTITY, "VALIDACAO", "Data de vencimento anterior à data atual.", "dataVencimento");
        }
        Boleto boleto = new Boleto();
        boleto.agencia = agencia;
        boleto.posto = posto;
        boleto.cedente = cedente;
        boleto.nossoNumero = nossoNumero;
        boleto.vencimento = vencimento;
        boleto.valor = valor;
        calcularCodigos(boleto);
        if (boletos.putIfAbsent(chave(agencia, posto, cedente, nossoNumero), boleto) != null) {
            throw erro(HttpStatus.UNPROCESSABLE_ENTITY, "DUPLICADO", "Nosso número já registrado para o beneficiário.", "nossoNumero");
        }
        return boleto;
    }

    /**
     * Free field of this bank: collection type 1 (registered), portfolio 1, nosso número (9),
     * cooperative (4), post (2), beneficiary (5), 1 when the amount is set, 0, and a mod-11 digit.
     */
    private static void calcularCodigos(Boleto boleto) {
        String semDigito = "11" + boleto.nossoNumero + boleto.agencia + boleto.posto + boleto.cedente
                + (boleto.valor.signum() > 0 ? "1" : "0") + "0";
        int resto = Febraban.restoModulo11(semDigito, 9);
        String campoLivre = semDigito + (resto <= 1 ? 0 : 11 - resto);
        boleto.codigoBarras = Febraban.codigoBarras(CODIGO_BANCO, boleto.vencimento, boleto.valor, campoLivre);
        boleto.linhaDigitavel = Febraban.linhaDigitavel(boleto.codigoBarras);
    }

    /**
     * Mod-11 digit of the nosso número over cooperative, post, beneficiary and number; 10 and 11
     * become 0.
     */
    private static String digitoNossoNumero(String base) {
        int digito = 11 - Febraban.restoModulo11(base, 9);
        return String.valueOf(digito > 9 ? 0 : digito);
    }

    private void validarChaveTransacao(String chaveTransacao) {
        try {
            tokens.validar(chaveTransacao, BANCO, "transacao");
        } catch (ErroHttp e) {
            throw erro(HttpStatus.UNAUTHORIZED, "AUTENTICACAO", "Chave de transação inválida ou expirada.", "token");
        }
    }

    private static String exigir(JsonNode corpo, String campo, String formato) {
        String valor = corpo.path(campo).asText("");
        if (!valor.matches(formato)) {
            throw erro(HttpStatus.UNPROCESSABLE_ENTITY, "VALIDACAO", "Campo " + campo + " ausente ou fora do formato.", campo);
        }
        return valor;
    }

    private static BigDecimal valor(JsonNode corpo, String campo) {
        try {
            BigDecimal valor = new BigDecimal(corpo.path(campo).asText(""));
            if (valor.signum() <= 0) {
                throw new NumberFormatException();
            }
            return valor;
        } catch (NumberFormatException e) {
            throw erro(HttpStatus.UNPROCESSABLE_ENTITY, "VALIDACAO", "Campo " + campo + " deve ser um valor positivo.", campo);
        }
    }

    private static LocalDate data(String texto, DateTimeFormatter formato, String campo) {
        try {
            return LocalDate.parse(texto, formato);
        } catch (DateTimeParseException e) {
            throw erro(HttpStatus.UNPROCESSABLE_ENTITY, "VALIDACAO", "Data inválida em " + campo + ": " + texto, campo);
        }
    }

    private static String chave(String agencia, String posto, String cedente, String nossoNumero) {
        return agencia + "/" + posto + "/" + cedente + "/" + nossoNumero;
    }

    /**
     * Error body of the boleto services: codigo, mensagem and the parameter at fault.
     */
    private static ErroHttp erro(HttpStatus status, String codigo, String mensagem, String parametro) {
        Map<String, String> corpo = new LinkedHashMap<>();
        corpo.put("codigo", codigo);
        corpo.put("mensagem", mensagem);
        corpo.put("parametro", parametro);
        return new ErroHttp(status, corpo);
    }
}
