// Stand-in support for the banks' Pix APIs: the charges each bank holds in memory, the payments
// they receive, and the webhooks the program registers to hear of them.
package stubs.servers.comum;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Keeps every charge, received Pix and webhook URL in in-memory maps keyed by bank plus id, so
 * they last only while the process runs. A payment does not come in from a payer's bank; it is
 * made by calling pagar directly.
 */
@Component
public class Cobrancas {

    private static final Logger LOG = LoggerFactory.getLogger(Cobrancas.class);
    /** RFC 3339 in UTC with milliseconds, as the Pix API writes "horario". */
    public static final DateTimeFormatter HORARIO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final String ALFANUMERICOS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /** ISPB of each bank, the second part of an end-to-end id. */
    private static final Map<String, String> ISPB = Map.of(
            "bb", "00000000", "itau", "60701190", "sicoob", "02038232", "sicredi", "01181521", "cef", "00360305");

    private final Map<String, Cobranca> cobrancas = new ConcurrentHashMap<>();
    private final Map<String, Cobranca.Pix> pixRecebidos = new ConcurrentHashMap<>();
    private final Map<String, String> webhooks = new ConcurrentHashMap<>();
    private final SecureRandom aleatorio = new SecureRandom();
    private final RestTemplate restTemplate = new RestTemplate();
    private final ObjectMapper mapper;
    private final String nomeRecebedor;
    private final String cidadeRecebedor;

    public Cobrancas(ObjectMapper mapper,
                     @Value("${stubs.pix.nome-recebedor:PREFEITURA MUNICIPAL}") String nomeRecebedor,
                     @Value("${stubs.pix.cidade-recebedor:BRASILIA}") String cidadeRecebedor) {
        this.mapper = mapper;
        this.nomeRecebedor = nomeRecebedor;
        this.cidadeRecebedor = cidadeRecebedor;
    }

    /**
     * Stores a new charge, or a new revision of an unpaid one with the same txid, and gives it its
     * location (under this server's address) and its copia e cola text.
     */
    public synchronized Cobranca registrar(Cobranca cobranca) {
        Optional<Cobranca> anterior = buscar(cobranca.banco, cobranca.txid);
        if (anterior.isPresent()) {
            if (Cobranca.CONCLUIDA.equals(anterior.get().status)) {
                throw Cobv.problema(List.of(Cobv.violacao("txid", "A cobrança já foi paga e não pode ser alterada.", cobranca.txid)));
            }
            cobranca.revisao = anterior.get().revisao + 1;
            cobranca.criacao = anterior.get().criacao;
        }
        // The location points at this server rather than at a bank's payload address, so a QR code
        // built from it resolves here.
        cobranca.location = ServletUriComponentsBuilder.fromCurrentContextPath()
                .path("/{banco}/qr/v2/{txid}").buildAndExpand(cobranca.banco, cobranca.txid).toUriString();
        cobranca.copiaECola = PixEmv.copiaECola(cobranca.location, cobranca.valor, nomeRecebedor, cidadeRecebedor);
        cobrancas.put(chave(cobranca.banco, cobranca.txid), cobranca);
        return cobranca;
    }

    public Optional<Cobranca> buscar(String banco, String txid) {
        return Optional.ofNullable(cobrancas.get(chave(banco, txid)));
    }

    public Optional<Cobranca.Pix> buscarPix(String banco, String endToEndId) {
        return Optional.ofNullable(pixRecebidos.get(chave(banco, endToEndId)));
    }

    /**
     * The Pix a bank received between inicio (inclusive) and fim (exclusive), oldest first.
     */
    public List<Cobranca.Pix> listarPix(String banco, Instant inicio, Instant fim) {
        return pixRecebidos.entrySet().stream()
                .filter(entrada -> entrada.getKey().startsWith(banco + ":"))
                .map(Map.Entry::getValue)
                .filter(pix -> !pix.horario.toInstant().isBefore(inicio) && pix.horario.toInstant().isBefore(fim))
                .sorted((a, b) -> a.horario.compareTo(b.horario))
                .collect(Collectors.toList());
    }

    /**
     * Pays an open charge: a Pix with a new end-to-end id and the current time, of the given amount
     * or the charge's own. The charge becomes CONCLUIDA and the webhook of its key, if any, is
     * called with the Pix.
     */
    public synchronized Cobranca.Pix pagar(String banco, String txid, BigDecimal valor, String cpf, String cnpj, String nome, String infoPagador) {
        Cobranca cobranca = buscar(banco, txid)
                .orElseThrow(() -> new ErroHttp(HttpStatus.NOT_FOUND, Map.of("mensagem", "Cobrança não encontrada: " + txid)));
        // Only the status is checked. The due date and validadeAposVencimento never stop a payment
        // here, and the amount paid need not match the charge's, whereas a real charge with due
        // date can no longer be paid once that period has passed.
        if (!Cobranca.ATIVA.equals(cobranca.status)) {
            throw new ErroHttp(HttpStatus.CONFLICT, Map.of("mensagem", "A cobrança " + txid + " não está ativa: " + cobranca.status));
        }
        Cobranca.Pix pix = new Cobranca.Pix();
        pix.horario = OffsetDateTime.now(ZoneOffset.UTC);
        // The end-to-end id takes the receiving bank's ISPB from the table and falls back to zeros
        // for an unknown bank. In the Pix standard those eight digits name the payer's
        // institution, so every id here reads as if payer and receiver used the same bank.
        pix.endToEndId = "E" + ISPB.getOrDefault(banco, "00000000") + pix.horario.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"))
                + aleatorios(11);
        pix.txid = txid;
        pix.chave = cobranca.chave;
        pix.valor = (valor == null ? cobranca.valor : valor).setScale(2, RoundingMode.HALF_EVEN);
        pix.cpf = cpf;
        pix.cnpj = cnpj;
        pix.nome = nome;
        pix.infoPagador = infoPagador;
        cobranca.pix.add(pix);
        cobranca.status = Cobranca.CONCLUIDA;
        pixRecebidos.put(chave(banco, pix.endToEndId), pix);
        return pix;
    }

    public void registrarWebhook(String banco, String chavePix, String url) {
        webhooks.put(chave(banco, chavePix), url);
    }

    public boolean removerWebhook(String banco, String chavePix) {
        return webhooks.remove(chave(banco, chavePix)) != null;
    }

    public Optional<String> webhook(String banco, String chavePix) {
        return Optional.ofNullable(webhooks.get(chave(banco, chavePix)));
    }

    /**
     * Posts {"pix": [pix]} to the webhook registered for the key of the Pix. The answer says where
     * it went and what came back; a failed call does not undo the payment.
     */
    public String notificar(String banco, Cobranca.Pix pix) {
        Optional<String> url = webhook(banco, pix.chave);
        if (url.isEmpty()) {
            return "nenhum webhook registrado para a chave " + pix.chave;
        }
        ObjectNode corpo = mapper.createObjectNode();
        corpo.putArray("pix").add(pixJson(pix));
        try {
            var resposta = restTemplate.postForEntity(url.get(), corpo, String.class);
            return String.format("POST %s: %s", url.get(), resposta.getStatusCodeValue());
        } catch (HttpStatusCodeException e) {
            LOG.warn("Webhook {} respondeu {}", url.get(), e.getRawStatusCode());
            return String.format("POST %s: %s", url.get(), e.getRawStatusCode());
        } catch (RestClientException e) {
            LOG.warn("Webhook {} falhou: {}", url.get(), e.getMessage());
            return String.format("POST %s falhou: %s", url.get(), e.getMessage());
        }
    }

    /**
     * A Pix as the Pix API (BACEN standard) writes it.
     */
    public ObjectNode pixJson(Cobranca.Pix pix) {
        ObjectNode json = mapper.createObjectNode();
        json.put("endToEndId", pix.endToEndId);
        json.put("txid", pix.txid);
        json.put("valor", pix.valor.toPlainString());
        json.put("chave", pix.chave);
        json.put("horario", pix.horario.withOffsetSameInstant(ZoneOffset.UTC).format(HORARIO));
        if (pix.infoPagador != null) {
            json.put("infoPagador", pix.infoPagador);
        }
        if (pix.nome != null || pix.cpf != null || pix.cnpj != null) {
            ObjectNode pagador = json.putObject("pagador");
            if (pix.cpf != null) {
                pagador.put("cpf", pix.cpf);
            }
            if (pix.cnpj != null) {
                pagador.put("cnpj", pix.cnpj);
            }
            if (pix.nome != null) {
                pagador.put("nome", pix.nome);
            }
        }
        return json;
    }

    /**
     * A charge with due date as the Pix API (BACEN standard) writes it.
     */
    public ObjectNode cobvJson(Cobranca cobranca) {
        ObjectNode json = mapper.createObjectNode();
        ObjectNode calendario = json.putObject("calendario");
        calendario.put("criacao", cobranca.criacao.withOffsetSameInstant(ZoneOffset.UTC).format(HORARIO));
        if (cobranca.vencimento != null) {
            calendario.put("dataDeVencimento", cobranca.vencimento.toString());
        }
        if (cobranca.validadeAposVencimento != null) {
            calendario.put("validadeAposVencimento", cobranca.validadeAposVencimento);
        }
        json.put("txid", cobranca.txid);
        json.put("revisao", cobranca.revisao);
        ObjectNode loc = json.putObject("loc");
        loc.put("location", cobranca.location.replaceFirst("^https?://", ""));
        loc.put("tipoCob", "cobv");
        json.put("status", cobranca.status);
        if (!cobranca.devedor.isEmpty()) {
            ObjectNode devedor = json.putObject("devedor");
            cobranca.devedor.forEach(devedor::put);
        }
        json.putObject("valor").put("original", cobranca.valor.setScale(2, RoundingMode.HALF_EVEN).toPlainString());
        json.put("chave", cobranca.chave);
        if (cobranca.solicitacaoPagador != null) {
            json.put("solicitacaoPagador", cobranca.solicitacaoPagador);
        }
        if (!cobranca.infoAdicionais.isEmpty()) {
            ArrayNode info = json.putArray("infoAdicionais");
            cobranca.infoAdicionais.forEach((nome, valor) -> info.addObject().put("nome", nome).put("valor", valor));
        }
        json.put("pixCopiaECola", cobranca.copiaECola);
        if (!cobranca.pix.isEmpty()) {
            ArrayNode pix = json.putArray("pix");
            cobranca.pix.forEach(recebido -> pix.add(pixJson(recebido)));
        }
        return json;
    }

    private String aleatorios(int tamanho) {
        StringBuilder texto = new StringBuilder();
        for (int i = 0; i < tamanho; i++) {
            texto.append(ALFANUMERICOS.charAt(aleatorio.nextInt(ALFANUMERICOS.length())));
        }
        return texto.toString();
    }

    private static String chave(String banco, String id) {
        return banco + ":" + id;
    }
}
