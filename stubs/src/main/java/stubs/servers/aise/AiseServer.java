// Stand-in for the AISE web services (the desktop tax system's datasnap REST services and its PDF
// links) as the program calls them: login, ITBI transfer and cancellation, persons, instalment
// plans, their reversal and monetary update, and the printed documents.
package stubs.servers.aise;

import stubs.servers.comum.ErroHttp;
import stubs.servers.comum.Tokens;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Settings: tributos.aise.ws-base-url and tributos.aise.ws-external-url = http://localhost:8099/aise.
 * Login: POST /aise/datasnap/rest/tlogin/login with {"usuario", "senha"} (or HTTP Basic) answers
 * {"id_token"}; every other datasnap call needs it as Bearer, and the PDF links as uid. When
 * stubs.aise.senha is set, the password must match it.
 */
@RestController
@RequestMapping("/aise")
public class AiseServer {

    private static final String EMISSOR = "aise";
    private static final long VALIDADE_TOKEN = 3600;
    private static final String TRANSFERIDO = "TRANSFERIDO";
    private static final String CANCELADO = "CANCELADO";

    private final Tokens tokens;
    private final AiseParcelamentos parcelamentos;
    private final AiseArquivoRetorno arquivoRetorno;
    private final String senha;
    /** Situation of the ITBIs moved here, by id. */
    private final Map<Long, String> itbis = new ConcurrentHashMap<>();
    /** Persons created here by CPF/CNPJ, and the addresses of persons by id. */
    private final Map<String, Long> pessoas = new ConcurrentHashMap<>();
    private final Map<Long, JsonNode> enderecos = new ConcurrentHashMap<>();
    private final AtomicLong idsPessoa = new AtomicLong();

    public AiseServer(Tokens tokens, AiseParcelamentos parcelamentos, AiseArquivoRetorno arquivoRetorno,
                      @Value("${stubs.aise.senha:}") String senha) {
        this.tokens = tokens;
        this.parcelamentos = parcelamentos;
        this.arquivoRetorno = arquivoRetorno;
        this.senha = senha;
    }

    @PostMapping("/datasnap/rest/tlogin/login")
    public Map<String, Object> login(@RequestHeader(name = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                     @RequestBody(required = false) JsonNode corpo) {
        String[] basic = Tokens.basic(authorization);
        String usuario = basic != null ? basic[0] : corpo == null ? null : corpo.path("usuario").asText(null);
        String senhaInformada = basic != null ? basic[1] : corpo == null ? null : corpo.path("senha").asText(null);
        if (usuario == null || usuario.isBlank()) {
            throw new ErroHttp(HttpStatus.UNAUTHORIZED, Map.of("error", "Usuário não informado."));
        }
        if (!senha.isEmpty() && !senha.equals(senhaInformada)) {
            throw new ErroHttp(HttpStatus.UNAUTHORIZED, Map.of("error", "Usuário ou senha inválidos."));
        }
        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("id_token", tokens.emitir(EMISSOR, usuario, "datasnap", "access", VALIDADE_TOKEN));
        resposta.put("usuario", usuario);
        resposta.put("expires_in", VALIDADE_TOKEN);
        return resposta;
    }

    // ----- ITBI -----

    /**
     * Transfers the property of an ITBI; a cancelled or already transferred ITBI is refused.
     */
    @PostMapping({"/datasnap/rest/titbi/transferir", "/datasnap/rest/titbi/transferir/"})
    public ResponseEntity<Void> transferirItbi(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        long id = itbi(corpo);
        String situacao = itbis.putIfAbsent(id, TRANSFERIDO);
        if (situacao != null) {
            throw AiseParcelamentos.erro(HttpStatus.CONFLICT, "ITBI " + id + " já está " + situacao.toLowerCase() + ".");
        }
        return ResponseEntity.ok().build();
    }

    /**
     * Cancels an ITBI with the discount reason; a transferred or already cancelled ITBI is refused.
     */
    @PostMapping({"/datasnap/rest/titbi/cancelar", "/datasnap/rest/titbi/cancelar/"})
    public ResponseEntity<Void> cancelarItbi(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        long id = itbi(corpo);
        if (!corpo.path("motivodesconto").canConvertToLong()) {
            throw AiseParcelamentos.erro(HttpStatus.BAD_REQUEST, "Informe o motivo de desconto do cancelamento.");
        }
        String situacao = itbis.putIfAbsent(id, CANCELADO);
        if (situacao != null) {
            throw AiseParcelamentos.erro(HttpStatus.CONFLICT, "ITBI " + id + " já está " + situacao.toLowerCase() + ".");
        }
        return ResponseEntity.ok().build();
    }

    // ----- persons -----

    /**
     * Creates a person (or finds the one with the same CPF/CNPJ) and answers its id.
     */
    @PostMapping("/datasnap/rest/tpessoa/gerar")
    public Map<String, Object> gerarPessoa(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        String documento = corpo.path("cnpjCpf").asText("").replaceAll("\\D", "");
        if (corpo.path("nome").asText("").isBlank() || !documento.matches("\\d{11}|\\d{14}")) {
            throw AiseParcelamentos.erro(HttpStatus.BAD_REQUEST, "Informe nome e CPF (11 dígitos) ou CNPJ (14 dígitos).");
        }
        Long existente = pessoas.get(documento);
        Long id = existente != null ? existente : pessoas.computeIfAbsent(documento, chave -> idsPessoa.incrementAndGet());
        if (existente == null && corpo.has("enderecos")) {
            enderecos.put(id, corpo.get("enderecos"));
        }
        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("pessoa", id);
        resposta.put("mensagem", existente != null ? "Pessoa já cadastrada com este CPF/CNPJ." : "Pessoa cadastrada com sucesso.");
        return resposta;
    }

    @PostMapping("/datasnap/rest/tpessoa/alterarendereco")
    public ResponseEntity<Void> alterarEndereco(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        if (!corpo.path("pessoa").canConvertToLong() || !corpo.path("ListaEndereco").path("items").isArray()
                || corpo.path("ListaEndereco").path("items").isEmpty()) {
            throw AiseParcelamentos.erro(HttpStatus.BAD_REQUEST, "Informe a pessoa e ao menos um endereço em ListaEndereco.items.");
        }
        enderecos.put(corpo.get("pessoa").asLong(), corpo.get("ListaEndereco"));
        return ResponseEntity.ok().build();
    }

    // ----- instalment plans -----

    @PostMapping("/datasnap/rest/tparcelamentos/DebitosPassiveisParcelamento")
    public ArrayNode debitosPassiveis(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return parcelamentos.debitosPassiveis(corpo);
    }

    @PostMapping("/datasnap/rest/tparcelamentos/simularparcelamento")
    public ObjectNode simular(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return parcelamentos.plano(corpo, false, null);
    }

    /**
     * Generates the plan; the user acting is the usuario-aise header.
     */
    @PostMapping("/datasnap/rest/tparcelamentos/gerarparcelamento")
    public ObjectNode gerar(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        String usuario = headers.getFirst("usuario-aise");
        if (usuario == null || usuario.isBlank()) {
            throw AiseParcelamentos.erro(HttpStatus.BAD_REQUEST, "Header usuario-aise não informado.");
        }
        return parcelamentos.plano(corpo, true, usuario);
    }

    @GetMapping("/datasnap/rest/tparcelamentos/DebitosParcelamento/{idParcelamento}")
    public ArrayNode debitosParcelamento(@RequestHeader HttpHeaders headers, @PathVariable long idParcelamento) {
        autenticar(headers);
        return parcelamentos.debitosParcelamento(idParcelamento);
    }

    @PostMapping("/datasnap/rest/tparcelamentos/buscarvalorentrada")
    public ObjectNode valorEntrada(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return parcelamentos.valorEntrada(corpo);
    }

    @PostMapping("/datasnap/rest/tparcelamentos/ParcelamentosPassiveisQuitacao")
    public ArrayNode passiveisQuitacao(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return parcelamentos.passiveisQuitacao(corpo);
    }

    @PostMapping("/datasnap/rest/tparcelamentos/SimularQuitarContrato")
    public ObjectNode simularQuitacao(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return parcelamentos.simularQuitacao(corpo);
    }

    @PostMapping("/datasnap/rest/tparcelamentos/QuitarContrato")
    public ObjectNode quitar(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return parcelamentos.quitar(corpo);
    }

    @PostMapping("/datasnap/rest/tparcelamentos/BuscarNumeroParcelaImpressao")
    public Map<String, Object> numeroParcelasImpressao(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return parcelamentos.numeroParcelasImpressao(corpo);
    }

    @PostMapping("/datasnap/rest/tparcelamentos/ImprimirBoleto")
    public ResponseEntity<byte[]> imprimirBoleto(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return pdf(AisePdf.documento("Boletos de parcelamento", parcelamentos.linhasBoletos(corpo)));
    }

    @PostMapping("/datasnap/rest/tparcelamentos/ImprimirCarneParcelamento")
    public ResponseEntity<byte[]> imprimirCarne(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        List<String> linhas = new ArrayList<>();
        if (corpo.hasNonNull("idCarne")) {
            linhas.add("Carnê " + corpo.get("idCarne").asText() + "/" + corpo.path("exercicioCarne").asText());
        }
        linhas.addAll(parcelamentos.linhasBoletos(corpo));
        return pdf(AisePdf.documento("Carnê de parcelamento", linhas));
    }

    @PostMapping("/datasnap/rest/tparcelamentos/ImprimirSimulacaoQuitarContrato")
    public ResponseEntity<byte[]> imprimirSimulacaoQuitacao(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return pdf(AisePdf.documento("Simulação de quitação de parcelamento", parcelamentos.linhasSimulacaoQuitacao(corpo)));
    }

    // ----- reversal and monetary update -----

    @PostMapping("/datasnap/rest/tEstornoParcelamento/simular")
    public ObjectNode simularEstorno(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return parcelamentos.simularEstorno(corpo);
    }

    @PostMapping("/datasnap/rest/tEstornoParcelamento/executar")
    public ObjectNode estornar(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return parcelamentos.estornar(corpo);
    }

    @PostMapping("/datasnap/rest/tEstornoParcelamento/desfazer")
    public ObjectNode desfazerEstorno(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return parcelamentos.desfazerEstorno(corpo);
    }

    @PostMapping({"/datasnap/rest/tatualizacaomonetaria/GerarAtualizacao", "/datasnap/rest/tatualizacaomonetaria/GerarAtualizacao/"})
    public ObjectNode reajustar(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        return parcelamentos.reajustar(corpo, autenticar(headers).get("sub"));
    }

    // ----- bank return files -----

    @PostMapping("/datasnap/rest/tpagamentolote/importararquivoretorno")
    public Map<String, Object> importarArquivoRetorno(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        return arquivoRetorno.importar(corpo);
    }

    // ----- reports -----

    /**
     * Prints the report asked (ImprimirRelatorioDTO): a PDF titled with the report's number, with
     * one line per field of the request as sent (module, filter, parameters, subreports...).
     */
    @PostMapping("/datasnap/rest/trelatorios/imprimirrelatorio")
    public ResponseEntity<byte[]> imprimirRelatorio(@RequestHeader HttpHeaders headers, @RequestBody JsonNode corpo) {
        autenticar(headers);
        List<String> linhas = new ArrayList<>();
        corpo.fields().forEachRemaining(campo -> linhas.add(campo.getKey() + ": " + (campo.getValue().isTextual() ? campo.getValue().asText() : campo.getValue())));
        return pdf(AisePdf.documento("Relatório " + corpo.path("relatorio").asText(), linhas));
    }

    // ----- PDF links opened by the user's browser -----

    /**
     * imprimircarne, imprimirbloqueto, imprimirbloquetoitbi, imprimirdocumento, imprimirdebitos and
     * imprimirsituacaocadastral: the token of a login goes as uid, the other parameters say which
     * document. A guide issued here (QuitarContrato) is printed with its bar code.
     */
    @GetMapping("/{documento:imprimir[a-z]+}")
    public ResponseEntity<byte[]> imprimir(@PathVariable String documento, @RequestParam Map<String, String> parametros) {
        if (parametros.get("uid") != null) {
            tokens.validar(parametros.get("uid"), EMISSOR, "access");
        } else {
            throw Tokens.naoAutorizado("Parâmetro uid (token do login) não informado.");
        }
        List<String> linhas = new ArrayList<>();
        parametros.forEach((nome, valor) -> {
            if (!"uid".equals(nome)) {
                linhas.add(nome + ": " + valor);
            }
        });
        if ("imprimirbloqueto".equals(documento) && parametros.getOrDefault("value", "").matches("\\d+")) {
            ObjectNode guia = parcelamentos.guia(Long.parseLong(parametros.get("value")));
            if (guia != null) {
                linhas.add("Vencimento: " + guia.get("dataVencimento").asText() + "  Valor: R$ " + guia.get("valorAPagar").asText());
                linhas.add("Linha digitável: " + guia.get("linhaDigitavel").asText());
                linhas.add("Código de barras: " + guia.get("codigoBarras").asText());
            }
        }
        return pdf(AisePdf.documento(titulo(documento), linhas));
    }

    private static String titulo(String documento) {
        switch (documento) {
            case "imprimircarne":
                return "Carnê";
            case "imprimirbloqueto":
                return "Bloqueto";
            case "imprimirbloquetoitbi":
                return "Bloqueto de ITBI";
            case "imprimirdocumento":
                return "Documento";
            case "imprimirdebitos":
                return "Extrato de débitos";
            case "imprimirsituacaocadastral":
                return "Situação cadastral";
            default:
                throw AiseParcelamentos.erro(HttpStatus.NOT_FOUND, "Documento desconhecido: " + documento);
        }
    }

    private static ResponseEntity<byte[]> pdf(byte[] conteudo) {
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_PDF).body(conteudo);
    }

    private Map<String, String> autenticar(HttpHeaders headers) {
        return tokens.validar(Tokens.bearer(headers.getFirst(HttpHeaders.AUTHORIZATION)), EMISSOR, "access");
    }

    private static long itbi(JsonNode corpo) {
        if (!corpo.path("iditbi").canConvertToLong() || corpo.path("usuario").asText("").isBlank()) {
            throw AiseParcelamentos.erro(HttpStatus.BAD_REQUEST, "Informe iditbi e usuario.");
        }
        return corpo.get("iditbi").asLong();
    }
}
