// Stand-in support for the banks' Pix APIs: reads and checks a charge with due date (cobv) as the
// Pix API of the Banco Central defines it (PUT /cobv/{txid}, PATCH /cobv/{txid}), answering
// schema faults with the API's problem body.
package stubs.servers.comum;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * Builds a charge from a PUT body, or a revised copy from a PATCH body, and gathers every fault
 * before throwing a single 400 problem body. It uses the Banco Central's txid and amount patterns.
 */
public final class Cobv {

    private static final String[] CAMPOS_DEVEDOR = {"cpf", "cnpj", "nome", "email", "logradouro", "cidade", "uf", "cep"};

    private Cobv() {
    }

    /**
     * A new charge of banco from the body of PUT /cobv/{txid}. The Banco Central requires a txid of
     * 26 to 35 letters and digits, the due date, the debtor's name with CPF or CNPJ, the amount
     * with two decimals and the receiver's key.
     */
    public static Cobranca criar(String banco, String txid, JsonNode corpo) {
        List<Map<String, String>> violacoes = new ArrayList<>();
        if (txid == null || !txid.matches("[a-zA-Z0-9]{26,35}")) {
            violacoes.add(violacao("txid", "O txid deve ter de 26 a 35 letras e dígitos.", txid));
        }
        Cobranca cobranca = new Cobranca();
        cobranca.banco = banco;
        cobranca.txid = txid;
        aplicar(cobranca, corpo, violacoes);
        if (cobranca.vencimento == null && violacoes.stream().noneMatch(v -> v.get("propriedade").startsWith("calendario"))) {
            violacoes.add(violacao("calendario.dataDeVencimento", "A data de vencimento é obrigatória.", null));
        }
        if (cobranca.valor == null && violacoes.stream().noneMatch(v -> v.get("propriedade").startsWith("valor"))) {
            violacoes.add(violacao("valor.original", "O valor original é obrigatório.", null));
        }
        // The key is checked only for being present; a bank would also reject a key that is not
        // registered to the receiver's account.
        if (cobranca.chave == null || cobranca.chave.isBlank()) {
            violacoes.add(violacao("chave", "A chave do recebedor é obrigatória.", null));
        }
        String cpf = cobranca.devedor.get("cpf");
        String cnpj = cobranca.devedor.get("cnpj");
        if (cobranca.devedor.get("nome") == null || (cpf == null && cnpj == null)) {
            violacoes.add(violacao("devedor", "Cobrança com vencimento exige o nome e o CPF ou CNPJ do devedor.", null));
        } else if (cpf != null && cnpj != null) {
            violacoes.add(violacao("devedor", "Informe CPF ou CNPJ do devedor, não ambos.", null));
        } else if ((cpf != null && !cpf.matches("\\d{11}")) || (cnpj != null && !cnpj.matches("\\d{14}"))) {
            violacoes.add(violacao(cpf != null ? "devedor.cpf" : "devedor.cnpj", "Documento do devedor inválido.", cpf != null ? cpf : cnpj));
        }
        if (!violacoes.isEmpty()) {
            throw problema(violacoes);
        }
        return cobranca;
    }

    /**
     * Applies the fields present in the body of PATCH /cobv/{txid} to a copy of the charge.
     */
    public static Cobranca revisar(Cobranca atual, JsonNode corpo) {
        Cobranca revisada = new Cobranca();
        revisada.banco = atual.banco;
        revisada.txid = atual.txid;
        revisada.chave = atual.chave;
        revisada.valor = atual.valor;
        revisada.vencimento = atual.vencimento;
        revisada.validadeAposVencimento = atual.validadeAposVencimento;
        revisada.devedor.putAll(atual.devedor);
        revisada.solicitacaoPagador = atual.solicitacaoPagador;
        revisada.infoAdicionais.putAll(atual.infoAdicionais);
        revisada.codigoBarras = atual.codigoBarras;
        List<Map<String, String>> violacoes = new ArrayList<>();
        // A PATCH that sets status, which the standard allows for removing a charge, has no effect
        // here, because aplicar never reads it.
        aplicar(revisada, corpo, violacoes);
        if (!violacoes.isEmpty()) {
            throw problema(violacoes);
        }
        return revisada;
    }

    private static void aplicar(Cobranca cobranca, JsonNode corpo, List<Map<String, String>> violacoes) {
        if (corpo == null || !corpo.isObject()) {
            violacoes.add(violacao("body", "O corpo da requisição deve ser um objeto JSON.", null));
            return;
        }
        JsonNode calendario = corpo.path("calendario");
        if (calendario.hasNonNull("dataDeVencimento")) {
            try {
                cobranca.vencimento = LocalDate.parse(calendario.get("dataDeVencimento").asText());
            } catch (DateTimeParseException e) {
                violacoes.add(violacao("calendario.dataDeVencimento", "Data fora do formato AAAA-MM-DD.", calendario.get("dataDeVencimento").asText()));
            }
        }
        if (calendario.hasNonNull("validadeAposVencimento")) {
            cobranca.validadeAposVencimento = calendario.get("validadeAposVencimento").asInt();
        }
        if (corpo.has("devedor")) {
            JsonNode devedor = corpo.get("devedor");
            cobranca.devedor.clear();
            for (String campo : CAMPOS_DEVEDOR) {
                if (devedor.hasNonNull(campo)) {
                    cobranca.devedor.put(campo, devedor.get(campo).asText());
                }
            }
        }
        // Only valor.original is read. The multa, juros, abatimento and desconto objects that a
        // charge with due date may carry are ignored.
        JsonNode original = corpo.path("valor").path("original");
        if (!original.isMissingNode() && !original.isNull()) {
            if (original.asText().matches("\\d{1,10}\\.\\d{2}") && new BigDecimal(original.asText()).signum() > 0) {
                cobranca.valor = new BigDecimal(original.asText());
            } else {
                violacoes.add(violacao("valor.original", "O valor deve ser positivo, com duas casas decimais separadas por ponto.", original.asText()));
            }
        }
        if (corpo.hasNonNull("chave")) {
            cobranca.chave = corpo.get("chave").asText();
        }
        if (corpo.hasNonNull("solicitacaoPagador")) {
            cobranca.solicitacaoPagador = corpo.get("solicitacaoPagador").asText();
        }
        if (corpo.has("infoAdicionais")) {
            cobranca.infoAdicionais.clear();
            for (JsonNode info : corpo.get("infoAdicionais")) {
                cobranca.infoAdicionais.put(info.path("nome").asText(), info.path("valor").asText(null));
            }
            cobranca.codigoBarras = cobranca.infoAdicionais.get("codbarra");
        }
    }

    /**
     * The Pix API's problem body for a charge that breaks the schema.
     */
    public static ErroHttp problema(List<Map<String, String>> violacoes) {
        Map<String, Object> corpo = new LinkedHashMap<>();
        corpo.put("type", "https://pix.bcb.gov.br/api/v2/error/CobVOperacaoInvalida");
        corpo.put("title", "Cobrança inválida.");
        corpo.put("status", 400);
        corpo.put("detail", "A requisição que busca alterar ou criar uma cobrança com vencimento não respeita o schema ou está semanticamente errada.");
        corpo.put("violacoes", violacoes);
        return new ErroHttp(HttpStatus.BAD_REQUEST, corpo);
    }

    /**
     * The Pix API's problem body for a resource it does not have.
     */
    public static ErroHttp naoEncontrado(String tipo, String titulo, String detalhe) {
        Map<String, Object> corpo = new LinkedHashMap<>();
        corpo.put("type", "https://pix.bcb.gov.br/api/v2/error/" + tipo);
        corpo.put("title", titulo);
        corpo.put("status", 404);
        corpo.put("detail", detalhe);
        return new ErroHttp(HttpStatus.NOT_FOUND, corpo);
    }

    public static Map<String, String> violacao(String propriedade, String razao, String valor) {
        Map<String, String> violacao = new LinkedHashMap<>();
        violacao.put("razao", razao);
        violacao.put("propriedade", propriedade);
        if (valor != null) {
            violacao.put("valor", valor);
        }
        return violacao;
    }
}
