// Stand-in support for the banks' Pix APIs: the charge location a Pix QR code points at, and the
// small endpoint that stands in for a payer paying a charge (the bank then shows it as paid and
// calls the registered webhook).
package stubs.servers.comum;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * banco is the prefix of a bank with Pix charges: bb, itau, sicoob, sicredi or cef.
 */
@RestController
public class PagamentosPixController {

    private static final Set<String> BANCOS = Set.of("bb", "itau", "sicoob", "sicredi", "cef");

    private final Cobrancas cobrancas;

    public PagamentosPixController(Cobrancas cobrancas) {
        this.cobrancas = cobrancas;
    }

    /**
     * What the location of a QR code answers: the charge.
     */
    @GetMapping("/{banco}/qr/v2/{txid}")
    public ObjectNode location(@PathVariable String banco, @PathVariable String txid) {
        return cobrancas.cobvJson(buscar(banco, txid));
    }

    /**
     * Pays the charge txid. The optional body may carry valor (defaults to the charge amount), cpf
     * or cnpj and nome of the payer and infoPagador. Answers the Pix and what the webhook call gave.
     */
    @PostMapping("/{banco}/stub/cobrancas/{txid}/pagamento")
    public ObjectNode pagar(@PathVariable String banco, @PathVariable String txid, @RequestBody(required = false) JsonNode corpo) {
        buscar(banco, txid);
        JsonNode dados = corpo == null ? NullNode.getInstance() : corpo;
        BigDecimal valor = dados.hasNonNull("valor") ? new BigDecimal(dados.get("valor").asText()) : null;
        Cobranca.Pix pix = cobrancas.pagar(banco, txid, valor, texto(dados, "cpf"), texto(dados, "cnpj"),
                texto(dados, "nome"), texto(dados, "infoPagador"));
        ObjectNode resposta = cobrancas.pixJson(pix);
        resposta.put("webhook", cobrancas.notificar(banco, pix));
        return resposta;
    }

    private Cobranca buscar(String banco, String txid) {
        if (!BANCOS.contains(banco)) {
            throw new ErroHttp(HttpStatus.NOT_FOUND, Map.of("mensagem", "Banco desconhecido: " + banco));
        }
        return cobrancas.buscar(banco, txid)
                .orElseThrow(() -> new ErroHttp(HttpStatus.NOT_FOUND, Map.of("mensagem", "Cobrança não encontrada: " + txid)));
    }

    private static String texto(JsonNode dados, String campo) {
        return dados.hasNonNull(campo) ? dados.get(campo).asText() : null;
    }
}
