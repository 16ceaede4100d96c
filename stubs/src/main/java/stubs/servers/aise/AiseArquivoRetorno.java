// Stand-in for the AISE import of bank return files (tpagamentolote/importararquivoretorno): the
// detail lines of the file become a payment lot and its lines in the tax database
// (tribpagamentolote, tribbaixaautomaticadetalhe), which the program then verifies and writes off.
package stubs.servers.aise;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Reads the FEBRABAN collection layout (tipoarquivo 1, 150 columns): detail lines "G" with the
 * payment date (22-29), credit date (30-37), bar code (38-81) and amount paid (82-93, in cents).
 * The boleto is the one of the entidade with that bar code; the line keeps its nosso número.
 */
@Component
class AiseArquivoRetorno {

    private static final long FEBRABAN = 1;
    private static final long IMPORTADO = 13;
    private static final DateTimeFormatter AAAAMMDD = DateTimeFormatter.BASIC_ISO_DATE;

    private final JdbcTemplate jdbc;
    private final TransactionTemplate transacao;

    AiseArquivoRetorno(JdbcTemplate aiseJdbc, TransactionTemplate aiseTransacao) {
        this.jdbc = aiseJdbc;
        this.transacao = aiseTransacao;
    }

    Map<String, Object> importar(JsonNode pedido) {
        if (pedido.path("tipoarquivo").asLong() != FEBRABAN) {
            throw AiseParcelamentos.erro(HttpStatus.BAD_REQUEST, "Layout de arquivo " + pedido.path("tipoarquivo").asText() + " não suportado.");
        }
        long entidade = pedido.path("entidade").asLong();
        long exercicio = pedido.path("exercicio").asLong();
        List<String> detalhes = new ArrayList<>();
        for (String linha : pedido.path("conteudoarquivo").asText("").split("\r?\n")) {
            if (linha.startsWith("G") && linha.length() >= 93) {
                detalhes.add(linha);
            }
        }
        if (detalhes.isEmpty()) {
            throw AiseParcelamentos.erro(HttpStatus.BAD_REQUEST, "O arquivo não tem linhas de detalhe.");
        }
        return transacao.execute(status -> gravar(pedido, entidade, exercicio, detalhes));
    }

    private Map<String, Object> gravar(JsonNode pedido, long entidade, long exercicio, List<String> detalhes) {
        jdbc.execute("create sequence if not exists s05lote_" + entidade + "_" + exercicio);
        long lote = jdbc.queryForObject("select nextval(?::regclass)", Long.class, "s05lote_" + entidade + "_" + exercicio);
        LocalDate primeiroCredito = LocalDate.parse(detalhes.get(0).substring(29, 37), AAAAMMDD);
        jdbc.update("insert into tribpagamentolote (entidade, exercicio, lote, datalote, datamovimento, datacredito, situacaolote, tipo, tipoarquivo,"
                        + " banco, convenio, contabancaria, observacao, lotemanual, arquivoretorno, numerobaixas) values (?, ?, ?, ?, ?, ?, 'A', 'A', ?, ?, ?, ?, ?, false, true, ?)",
                entidade, exercicio, lote, Date.valueOf(LocalDate.now()), data(pedido, "datamovimento", primeiroCredito),
                data(pedido, "datacredito", primeiroCredito), FEBRABAN, pedido.path("banco").asLong(), pedido.path("convenio").asLong(),
                pedido.path("contabancaria").asLong(), pedido.path("observacao").asText(null), detalhes.size());
        BigDecimal total = BigDecimal.ZERO;
        int sequencia = 0;
        for (String linha : detalhes) {
            String codigoBarras = linha.substring(37, 81);
            BigDecimal valor = new BigDecimal(linha.substring(81, 93)).movePointLeft(2);
            List<Map<String, Object>> boletos = jdbc.queryForList("select exerciciobloqueto, bloqueto, nossonumero from tribbloqueto"
                    + " where entidade = ? and codigobarras = ?", entidade, codigoBarras);
            Map<String, Object> boleto = boletos.isEmpty() ? new LinkedHashMap<>() : boletos.get(0);
            jdbc.update("insert into tribbaixaautomaticadetalhe (entidade, exercicio, lote, sequenciaarquivo, situacao, tipomensagem, mensagem, nossonumero,"
                            + " exerciciobloqueto, bloqueto, datapagamento, datacredito, valor, valorpago, detalhe, convenio, contabancaria, banco, alterado,"
                            + " descontoconcedido, autorizadopagoamenor) values (?, ?, ?, ?, 'I', ?, 'Importado com Sucesso', ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, false, false, false)",
                    entidade, exercicio, lote, ++sequencia, IMPORTADO, boleto.getOrDefault("nossonumero", codigoBarras), boleto.get("exerciciobloqueto"),
                    boleto.get("bloqueto"), Date.valueOf(LocalDate.parse(linha.substring(21, 29), AAAAMMDD)),
                    Date.valueOf(LocalDate.parse(linha.substring(29, 37), AAAAMMDD)), valor, linha, pedido.path("convenio").asLong(),
                    pedido.path("contabancaria").asLong(), pedido.path("banco").asLong());
            total = total.add(valor);
        }
        Map<String, Object> gerado = new LinkedHashMap<>();
        gerado.put("entidade", entidade);
        gerado.put("exercicio", exercicio);
        gerado.put("lote", lote);
        gerado.put("quantidadepagamentos", detalhes.size());
        gerado.put("valor", total);
        return Map.of("lotesgerados", List.of(gerado), "mensagens", List.of("Lote " + lote + " importado com " + detalhes.size() + " pagamento(s)."));
    }

    private static Date data(JsonNode pedido, String campo, LocalDate padrao) {
        return Date.valueOf(pedido.hasNonNull(campo) ? LocalDate.parse(pedido.get(campo).asText()) : padrao);
    }
}
