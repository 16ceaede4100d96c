// Stand-in for the instalment plan engine of the AISE web services (tparcelamentos,
// tEstornoParcelamento, tatualizacaomonetaria): the debts open for instalments, simulation and
// generation of plans, settlement of contracts with a collection guide, printing, reversal and
// monetary updates, on the tax database that the AISE shares with the program (its plans,
// instalments, debts and reversals are the program's own rows).
package stubs.servers.aise;

import stubs.servers.comum.ErroHttp;
import stubs.servers.comum.Febraban;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * The debts open for instalments are the debts of the cadastro with open parcels (tipo 'A' of
 * tribtiposituacaoparcela) and their revenues. A plan (tribparcelamento) takes the open parcels of
 * its debts to the town's situation of type 28 (parcelado, the former one kept in situacaoantiga)
 * and makes a new debt whose parcels are the instalments, open in the situation the debts had
 * (tribparcelamentodebito, tribparcelamentodebitoorigem link them). A reversal
 * (tribestornoparcelamento) gives the debts their situation back and takes the plan's open
 * instalments to the situation of type 29 (parcelamento cancelado); undoing it swaps them again.
 */
@Component
class AiseParcelamentos {

    private static final String[] COMPONENTES = {"valor", "valorjuros", "valormulta", "valorcorrecao", "valordesconto"};
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private static final long TIPO_PARCELADO = 28;
    private static final long TIPO_PARCELAMENTO_CANCELADO = 29;
    /** Debt, parcel and revenue of the parcels read, as the program's debt queries join them. */
    private static final String PARCELAS = "select d.iddebito, d.entidade, d.exercicio, d.tipocadastro, d.cadastrogeral, d.guiarecolhimento,"
            + " g.descricao as guiarecolhimento_descr, d.subdivida, r.parcela, r.receita, r.valor, r.valorjuros, r.valormulta, r.valorcorrecao,"
            + " r.valordesconto, p.datavencimento, p.situacaolegal"
            + " from tribdebito d"
            + " left join tribguiarecolhimento g on g.entidade = d.entidade and g.exercicio = d.exercicio and g.guiarecolhimento = d.guiarecolhimento"
            + " join tribdebitoparcela p on p.entidade = d.entidade and p.exercicio = d.exercicio and p.tipocadastro = d.tipocadastro"
            + " and p.cadastrogeral = d.cadastrogeral and p.guiarecolhimento = d.guiarecolhimento and p.subdivida = d.subdivida"
            + " join tribsituacaoparcela s on s.situacaoparcela = p.situacaodebito"
            + " join tribtiposituacaoparcela t on t.tiposituacaoparcela = s.tiposituacaoparcela"
            + " join tribdebitoparcelareceita r on r.entidade = p.entidade and r.exercicio = p.exercicio and r.tipocadastro = p.tipocadastro"
            + " and r.cadastrogeral = p.cadastrogeral and r.guiarecolhimento = p.guiarecolhimento and r.subdivida = p.subdivida and r.parcela = p.parcela";
    private static final String ABERTAS = " and t.tipo = 'A'";
    private static final String ABERTA = " and p.situacaodebito in (select s.situacaoparcela from tribsituacaoparcela s"
            + " join tribtiposituacaoparcela t on t.tiposituacaoparcela = s.tiposituacaoparcela where t.tipo = 'A')";
    private static final String NO_TIPO = " and p.situacaodebito in (select situacaoparcela from tribsituacaoparcela where tiposituacaoparcela = ?)";
    private static final String TROCA = "update tribdebitoparcela p set situacaodebito = situacaoantiga, situacaoantiga = situacaodebito";
    private static final String ORDEM = " order by d.iddebito, r.parcela, r.receita";
    /** The parcels of a debt, by its key columns. */
    private static final String DO_DEBITO = " where (p.entidade, p.exercicio, p.tipocadastro, p.cadastrogeral, p.guiarecolhimento, p.subdivida)"
            + " in (select entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida from tribdebito where iddebito = ?)";

    private final ObjectMapper mapper;
    private final JdbcTemplate jdbc;
    private final TransactionTemplate transacao;
    /** Collection guides issued, by number. */
    private final Map<Long, ObjectNode> guias = new ConcurrentHashMap<>();
    private final AtomicLong numerosGuia = new AtomicLong();

    /**
     * A plan as its rows hold it: the plan, the debts it took and its open instalments.
     */
    private static class Contrato {
        ObjectNode plano;
        List<Long> debitos;
        Long idParametro;
        boolean estornado;
        final List<Parcela> parcelas = new ArrayList<>();
    }

    private static class Parcela {
        int numero;
        LocalDate vencimento;
        BigDecimal valor;
    }

    AiseParcelamentos(ObjectMapper mapper, JdbcTemplate aiseJdbc, TransactionTemplate aiseTransacao) {
        this.mapper = mapper;
        this.jdbc = aiseJdbc;
        this.transacao = aiseTransacao;
    }

    /**
     * The debts of the cadastro with open parcels, each with its open parcels per revenue.
     */
    ArrayNode debitosPassiveis(JsonNode parametro) {
        ArrayNode resposta = mapper.createArrayNode();
        resposta.addAll(debitos(PARCELAS + " where d.tipocadastro = ? and d.cadastrogeral = ?" + ABERTAS + ORDEM,
                exigirNumero(parametro, "tipoCadastro"), exigirNumero(parametro, "cadastroGeral")));
        return resposta;
    }

    /**
     * The rows of a PARCELAS query as debts in the JSON the AISE answers, in the order read.
     */
    private List<ObjectNode> debitos(String sql, Object... parametros) {
        Map<Long, ObjectNode> debitos = new LinkedHashMap<>();
        for (Map<String, Object> linha : jdbc.queryForList(sql, parametros)) {
            ObjectNode debito = debitos.computeIfAbsent(((Number) linha.get("iddebito")).longValue(), id -> {
                ObjectNode novo = mapper.createObjectNode();
                for (String campo : List.of("iddebito", "entidade", "exercicio", "tipocadastro", "cadastrogeral", "guiarecolhimento", "subdivida")) {
                    novo.put(campo, ((Number) linha.get(campo)).longValue());
                }
                novo.put("guiarecolhimento_descr", (String) linha.get("guiarecolhimento_descr"));
                novo.putArray("parcelareceita");
                return novo;
            });
            ObjectNode parcela = ((ArrayNode) debito.get("parcelareceita")).addObject();
            parcela.put("parcela", ((Number) linha.get("parcela")).longValue());
            parcela.put("receita", (String) linha.get("receita"));
            for (String componente : COMPONENTES) {
                parcela.put(componente, linha.get(componente) == null ? BigDecimal.ZERO : (BigDecimal) linha.get(componente));
            }
            parcela.put("valoravista", totalEntrada(parcela));
            parcela.put("datavencimento", linha.get("datavencimento").toString());
            parcela.put("situacaolegal", (Integer) linha.get("situacaolegal"));
        }
        debitos.values().forEach(debito -> debito.put("valordebito", totalDebito(debito)));
        return new ArrayList<>(debitos.values());
    }

    /**
     * Minimum entrance: the amount of one instalment when the selected debts are split in the
     * instalments asked.
     */
    ObjectNode valorEntrada(JsonNode simulacao) {
        List<ObjectNode> selecionados = selecionar(simulacao);
        int parcelas = Math.max(1, simulacao.path("numeroParcelas").asInt(1));
        BigDecimal total = selecionados.stream().map(AiseParcelamentos::totalDebito).reduce(BigDecimal.ZERO, BigDecimal::add);
        ObjectNode resposta = mapper.createObjectNode();
        resposta.put("valorentrada", total.divide(BigDecimal.valueOf(parcelas), 2, RoundingMode.UP));
        resposta.put("numeroparcela", parcelas);
        return resposta;
    }

    /**
     * Splits the selected debts in numeroParcelas instalments: with an entrance, the first
     * instalment is the entrance and the others share the rest; each instalment takes its part of
     * every revenue of every debt (principal, interest, fine, correction, discount). Instalments
     * fall due monthly from dataEntrada. With gerar the plan becomes a contract, written in one
     * transaction.
     */
    ObjectNode plano(JsonNode simulacao, boolean gerar, String usuario) {
        return gerar ? transacao.execute(status -> calcular(simulacao, true, usuario)) : calcular(simulacao, false, null);
    }

    private synchronized ObjectNode calcular(JsonNode simulacao, boolean gerar, String usuario) {
        List<ObjectNode> selecionados = selecionar(simulacao);
        int quantidade = simulacao.path("numeroParcelas").asInt(0);
        if (quantidade < 1) {
            throw erro(HttpStatus.BAD_REQUEST, "Informe um número de parcelas maior que zero.");
        }
        BigDecimal total = selecionados.stream().map(AiseParcelamentos::totalDebito).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (total.signum() <= 0) {
            throw erro(HttpStatus.BAD_REQUEST, "Os débitos selecionados não têm valor a parcelar.");
        }
        BigDecimal entrada = simulacao.path("valorEntrada").isNumber() ? simulacao.get("valorEntrada").decimalValue().setScale(2, RoundingMode.HALF_EVEN) : BigDecimal.ZERO;
        List<BigDecimal> valores = new ArrayList<>();
        if (quantidade == 1) {
            valores.add(total);
        } else if (entrada.signum() > 0) {
            if (entrada.compareTo(total) >= 0) {
                throw erro(HttpStatus.BAD_REQUEST, "O valor de entrada deve ser menor que o total de " + total + ".");
            }
            valores.add(entrada);
            valores.addAll(dividir(total.subtract(entrada), quantidade - 1));
        } else {
            valores.addAll(dividir(total, quantidade));
        }
        LocalDate dataParcelamento = dataOuHoje(simulacao, "dataParcelamento");
        LocalDate primeiroVencimento = simulacao.hasNonNull("dataEntrada") ? data(simulacao, "dataEntrada") : dataParcelamento;

        Map<Long, ArrayNode> entradasPorDebito = new LinkedHashMap<>();
        selecionados.forEach(debito -> entradasPorDebito.put(debito.get("iddebito").asLong(), mapper.createArrayNode()));
        for (int indice = 0; indice < valores.size(); indice++) {
            BigDecimal fator = valores.get(indice).divide(total, MathContext.DECIMAL64);
            LocalDate vencimento = primeiroVencimento.plusMonths(indice);
            ObjectNode ultima = null;
            BigDecimal somaParcela = BigDecimal.ZERO;
            for (ObjectNode debito : selecionados) {
                for (ObjectNode receita : porReceita(debito)) {
                    ObjectNode entradaParcela = mapper.createObjectNode();
                    entradaParcela.put("parcela", indice + 1);
                    entradaParcela.put("receita", receita.get("receita").asText());
                    entradaParcela.put("receita_descr", receita.path("receita_descr").asText(null));
                    for (String componente : COMPONENTES) {
                        entradaParcela.put(componente, receita.get(componente).decimalValue().multiply(fator).setScale(2, RoundingMode.HALF_EVEN));
                    }
                    entradaParcela.put("datavencimento", vencimento.toString());
                    entradaParcela.set("situacaolegal", receita.get("situacaolegal"));
                    entradaParcela.put("classificacao", receita.path("classificacao").asText(null));
                    somaParcela = somaParcela.add(totalEntrada(entradaParcela));
                    entradasPorDebito.get(debito.get("iddebito").asLong()).add(entradaParcela);
                    ultima = entradaParcela;
                }
            }
            // Rounding left over goes to the principal of the last revenue, so the instalment adds up.
            BigDecimal resto = valores.get(indice).subtract(somaParcela);
            ultima.put("valor", ultima.get("valor").decimalValue().add(resto));
            for (JsonNode debito : entradasPorDebito.values()) {
                for (JsonNode parcela : debito) {
                    ((ObjectNode) parcela).put("valoravista", totalEntrada(parcela));
                }
            }
        }

        ObjectNode plano = mapper.createObjectNode();
        int entidade = selecionados.get(0).get("entidade").asInt();
        Long idParcelamento = gerar ? proximo("s05idparcelamento") : null;
        int anoContrato = simulacao.path("anoContrato").asInt(dataParcelamento.getYear());
        Long numeroContrato = gerar ? jdbc.queryForObject("select coalesce(max(numerocontrato), 0) + 1 from tribparcelamento where entidade = ? and anocontrato = ?",
                Long.class, entidade, anoContrato) : null;
        plano.put("idparcelamento", idParcelamento);
        plano.put("entidade", entidade);
        plano.put("tipocadastro", simulacao.get("tipoCadastro").asInt());
        plano.put("cadastrogeral", simulacao.get("cadastroGeral").asLong());
        plano.set("tipo", simulacao.get("tipo"));
        plano.put("anocontrato", anoContrato);
        plano.put("numerocontrato", numeroContrato);
        plano.put("dataparcelamento", dataParcelamento.toString());
        plano.put("datacorrecao", dataOuHoje(simulacao, "dataCorrecao").toString());
        plano.put("numeroparcela", valores.size());
        plano.set("requerente", simulacao.get("requerente"));
        plano.put("valorentrada", entrada.signum() > 0 && quantidade > 1 ? entrada : BigDecimal.ZERO);
        plano.put("dataentrada", primeiroVencimento.toString());
        ArrayNode lista = plano.putArray("debitos");
        for (ObjectNode debito : selecionados) {
            ObjectNode saida = debito.deepCopy();
            saida.set("parcelareceita", entradasPorDebito.get(debito.get("iddebito").asLong()));
            saida.put("numerocontrato", numeroContrato == null ? 0 : numeroContrato);
            saida.put("anocontrato", numeroContrato == null ? 0 : anoContrato);
            lista.add(saida);
        }

        if (gerar) {
            gravar(plano, simulacao, selecionados, entradasPorDebito, usuario);
        }
        return plano;
    }

    /**
     * Active plans of the cadastro (and of the plan type, when sent) that can be settled.
     */
    ArrayNode passiveisQuitacao(JsonNode requisicao) {
        long tipoCadastro = exigirNumero(requisicao, "tipoCadastro");
        long cadastroGeral = exigirNumero(requisicao, "cadastroGeral");
        String tipo = requisicao.path("tipoParcelamento").asText(null);
        ArrayNode resposta = mapper.createArrayNode();
        for (Long id : jdbc.queryForList("select idparcelamento from tribparcelamento where tipocadastro = ? and cadastrogeral = ?"
                + " and coalesce(estornado, 'N') = 'N' and (cast(? as varchar) is null or tipo = ?) order by idparcelamento", Long.class, tipoCadastro, cadastroGeral, tipo, tipo)) {
            resposta.add(resumo(id, contrato(id)));
        }
        return resposta;
    }

    /**
     * Totals of the plans to settle (the request's parcelamentos) and their debts with the open
     * instalments.
     */
    ObjectNode simularQuitacao(JsonNode requisicao) {
        List<Map.Entry<Long, Contrato>> selecionados = contratosDaRequisicao(requisicao.path("parcelamentos"));
        ObjectNode resposta = mapper.createObjectNode();
        resposta.set("tipocadastro", requisicao.get("tipocadastro"));
        resposta.set("cadastrogeral", requisicao.get("cadastrogeral"));
        resposta.put("dataquitacao", dataOuHoje(requisicao, "dataquitacao").toString());
        resposta.put("datavencimento", dataOuHoje(requisicao, "datavencimento").toString());
        resposta.set("formapagamento", requisicao.get("formapagamento"));
        BigDecimal[] somas = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        ArrayNode lista = mapper.createArrayNode();
        for (Map.Entry<Long, Contrato> entrada : selecionados) {
            for (JsonNode debito : entrada.getValue().plano.get("debitos")) {
                lista.add(debito.deepCopy());
                for (JsonNode parcela : debito.get("parcelareceita")) {
                    for (int i = 0; i < COMPONENTES.length; i++) {
                        somas[i] = somas[i].add(parcela.get(COMPONENTES[i]).decimalValue());
                    }
                }
            }
        }
        resposta.put("valorprincipal", somas[0]);
        resposta.put("valorjuros", somas[1]);
        resposta.put("valormulta", somas[2]);
        resposta.put("valorcorrecao", somas[3]);
        resposta.put("valordesconto", somas[4]);
        resposta.put("valortotal", somas[0].add(somas[1]).add(somas[2]).add(somas[3]).subtract(somas[4]));
        ArrayNode parcelamentos = resposta.putArray("parcelamentos");
        selecionados.forEach(entrada -> parcelamentos.add(resumo(entrada.getKey(), entrada.getValue())));
        resposta.set("debitos", lista);
        return resposta;
    }

    /**
     * Issues the collection guide (segment 1, municipal) that settles the plans of the request.
     */
    synchronized ObjectNode quitar(JsonNode requisicao) {
        ObjectNode simulacao = simularQuitacao(requisicao);
        BigDecimal total = simulacao.get("valortotal").decimalValue();
        LocalDate vencimento = dataOuHoje(requisicao, "datavencimento");
        long numero = numerosGuia.incrementAndGet();
        int entidade = simulacao.get("debitos").path(0).path("entidade").asInt(1);
        String campoLivre = vencimento.format(DateTimeFormatter.BASIC_ISO_DATE) + vencimento.getYear() + Febraban.zeros(String.valueOf(numero), 13);
        String codigoBarras = Febraban.codigoArrecadacao('1', total, Febraban.zeros(String.valueOf(entidade % 10000), 4), campoLivre);
        String linha = Febraban.linhaDigitavelArrecadacao(codigoBarras);
        ObjectNode guia = mapper.createObjectNode();
        guia.put("id", numero);
        guia.put("entidade", entidade);
        guia.put("exercicioBloqueto", vencimento.getYear());
        guia.put("bloqueto", numero);
        guia.put("codigoBarras", codigoBarras);
        guia.put("linhaDigitavel", linha);
        guia.put("campo1", linha.substring(0, 12));
        guia.put("campo2", linha.substring(12, 24));
        guia.put("campo3", linha.substring(24, 36));
        guia.put("campo4", linha.substring(36, 48));
        guia.put("dataEmissao", LocalDate.now().toString());
        guia.put("dataVencimento", vencimento.toString());
        guia.put("valorPrincipal", simulacao.get("valorprincipal").decimalValue());
        guia.put("valorJuros", simulacao.get("valorjuros").decimalValue());
        guia.put("valorMulta", simulacao.get("valormulta").decimalValue());
        guia.put("valorCorrecao", simulacao.get("valorcorrecao").decimalValue());
        guia.put("valorDesconto", simulacao.get("valordesconto").decimalValue());
        guia.put("valorAPagar", total);
        guia.put("instrucao", "Quitação dos contratos " + simulacao.get("parcelamentos").findValuesAsText("numerocontrato"));
        guia.put("urlImpressao", ServletUriComponentsBuilder.fromCurrentContextPath().path("/aise/imprimirbloqueto")
                .queryParam("value", numero).queryParam("exercicio", vencimento.getYear()).toUriString());
        guias.put(numero, guia);
        return guia;
    }

    Map<String, Object> numeroParcelasImpressao(JsonNode requisicao) {
        List<Map.Entry<Long, Contrato>> selecionados = contratosDaRequisicao(requisicao.path("parcelamentos"));
        List<Parcela> parcelas = selecionados.stream().flatMap(entrada -> entrada.getValue().parcelas.stream()).collect(Collectors.toList());
        Map<String, Object> resposta = new LinkedHashMap<>();
        resposta.put("numeroparcela", selecionados.stream().mapToInt(entrada -> entrada.getValue().parcelas.size()).max().orElse(0));
        resposta.put("quantidadeparcelaaberta", parcelas.size());
        resposta.put("datavencimentoinicio", parcelas.stream().map(parcela -> parcela.vencimento).min(Comparator.naturalOrder()).map(Object::toString).orElse(null));
        resposta.put("datalimitevencimento", parcelas.stream().map(parcela -> parcela.vencimento).max(Comparator.naturalOrder()).map(Object::toString).orElse(null));
        resposta.put("datavencimentofim", resposta.get("datalimitevencimento"));
        return resposta;
    }

    /**
     * The instalments of the plans of the request from parcelaInicial (or the first due on or after
     * vencimentoInicial) on, at most quantidadeParcelas of them, as printed boleto lines.
     */
    List<String> linhasBoletos(JsonNode requisicao) {
        List<String> linhas = new ArrayList<>();
        int quantidade = requisicao.path("quantidadeParcelas").asInt(Integer.MAX_VALUE);
        LocalDate inicio = requisicao.hasNonNull("vencimentoInicial") ? data(requisicao, "vencimentoInicial") : LocalDate.MIN;
        LocalDate fim = requisicao.hasNonNull("vencimentoFinal") ? data(requisicao, "vencimentoFinal") : LocalDate.MAX;
        int parcelaInicial = requisicao.path("parcelaInicial").asInt(1);
        int parcelaFinal = requisicao.path("parcelaFinal").asInt(Integer.MAX_VALUE);
        for (Map.Entry<Long, Contrato> entrada : contratosDaRequisicao(requisicao.path("parcelamentos"))) {
            JsonNode plano = entrada.getValue().plano;
            linhas.add(String.format("Contrato %s/%s - cadastro %s/%s", plano.get("numerocontrato").asText(), plano.get("anocontrato").asText(),
                    plano.get("tipocadastro").asText(), plano.get("cadastrogeral").asText()));
            entrada.getValue().parcelas.stream()
                    .filter(parcela -> parcela.numero >= parcelaInicial && parcela.numero <= parcelaFinal)
                    .filter(parcela -> !parcela.vencimento.isBefore(inicio) && !parcela.vencimento.isAfter(fim))
                    .limit(quantidade)
                    .forEach(parcela -> linhas.add(String.format("  Parcela %d - vencimento %s - valor R$ %s", parcela.numero,
                            parcela.vencimento.format(DATA), parcela.valor.toPlainString())));
        }
        return linhas;
    }

    List<String> linhasSimulacaoQuitacao(JsonNode simulacao) {
        List<String> linhas = new ArrayList<>();
        linhas.add("Cadastro " + simulacao.path("tipocadastro").asText() + "/" + simulacao.path("cadastrogeral").asText());
        linhas.add("Data da quitação: " + simulacao.path("dataquitacao").asText() + " - vencimento " + simulacao.path("datavencimento").asText());
        for (JsonNode contrato : simulacao.path("parcelamentos")) {
            linhas.add("Contrato " + contrato.path("numerocontrato").asText() + "/" + contrato.path("anocontrato").asText()
                    + " - parcelas em aberto " + contrato.path("parcelasabertas").asText());
        }
        for (String campo : List.of("valorprincipal", "valorjuros", "valormulta", "valorcorrecao", "valordesconto", "valortotal")) {
            linhas.add(campo + ": R$ " + simulacao.path(campo).asText("0"));
        }
        return linhas;
    }

    ObjectNode guia(long numero) {
        return guias.get(numero);
    }

    /**
     * The debts of a generated plan: its new debt with all its instalments per revenue.
     */
    ArrayNode debitosParcelamento(long idParcelamento) {
        contrato(idParcelamento);
        ArrayNode resposta = mapper.createArrayNode();
        resposta.addAll(debitos(PARCELAS + " where d.iddebito in (select iddebitonovo from tribparcelamentodebitoorigem where idparcelamento = ?)" + ORDEM, idParcelamento));
        return resposta;
    }

    /**
     * The plan's debts as they were before it (the parcels it took), to show what a reversal gives back.
     */
    ObjectNode simularEstorno(JsonNode requisicao) {
        long id = requisicao.path("idparcelamento").asLong();
        ObjectNode plano = contratoAtivo(id).getValue().plano.deepCopy();
        plano.putArray("debitos").addAll(debitos(PARCELAS + " where d.iddebito in (select iddebito from tribparcelamentodebito where idparcelamento = ?)"
                + " and s.tiposituacaoparcela = ?" + ORDEM, id, TIPO_PARCELADO));
        return plano;
    }

    /**
     * Gives the debts their parcels' former situation, cancels the plan's open instalments, marks
     * the plan reversed and records the reversal.
     */
    synchronized ObjectNode estornar(JsonNode requisicao) {
        Map.Entry<Long, Contrato> entrada = contratoAtivo(requisicao.path("idparcelamento").asLong());
        if (requisicao.path("motivo").asText("").isBlank() || requisicao.path("usuario").asText("").isBlank()) {
            throw erro(HttpStatus.BAD_REQUEST, "Informe motivo e usuario do estorno.");
        }
        long idParcelamento = entrada.getKey();
        LocalDate data = dataOuHoje(requisicao, "dataestorno");
        Long cancelado = situacao(TIPO_PARCELAMENTO_CANCELADO);
        long id = transacao.execute(status -> {
            for (Long debito : entrada.getValue().debitos) {
                jdbc.update(TROCA + DO_DEBITO + NO_TIPO, debito, TIPO_PARCELADO);
                jdbc.update("update tribdebito set parcelado = 'N' where iddebito = ?", debito);
            }
            for (Long novo : debitosNovos(idParcelamento)) {
                jdbc.update("update tribdebitoparcela p set situacaoantiga = situacaodebito, situacaodebito = ?" + DO_DEBITO + ABERTA, cancelado, novo);
            }
            jdbc.update("update tribparcelamento set estornado = 'S' where idparcelamento = ?", idParcelamento);
            long idEstorno = proximo("s05idestornoparcelamento");
            jdbc.update("insert into tribestornoparcelamento (idestornoparcelamento, idparcelamento, dataestorno, usuario, motivo, desfeito) values (?, ?, ?, ?, ?, false)",
                    idEstorno, idParcelamento, Date.valueOf(data), requisicao.get("usuario").asText(), requisicao.get("motivo").asText());
            return idEstorno;
        });
        ObjectNode resposta = requisicao.deepCopy();
        resposta.put("idestornoparcelamento", id);
        resposta.put("dataestorno", data.toString());
        resposta.put("mensagem", String.format("Parcelamento %s/%s estornado; %d débito(s) devolvido(s).",
                entrada.getValue().plano.get("numerocontrato").asText(), entrada.getValue().plano.get("anocontrato").asText(),
                entrada.getValue().debitos.size()));
        return resposta;
    }

    /**
     * Undoes a reversal while none of its debts went into another plan: the debts' parcels go back
     * to parcelado and the cancelled instalments open again.
     */
    synchronized ObjectNode desfazerEstorno(JsonNode requisicao) {
        long id = requisicao.path("idestornoparcelamento").asLong();
        List<Long> estornos = jdbc.queryForList("select idparcelamento from tribestornoparcelamento where idestornoparcelamento = ? and not coalesce(desfeito, false)", Long.class, id);
        if (estornos.isEmpty()) {
            throw erro(HttpStatus.NOT_FOUND, "Estorno de parcelamento " + id + " não encontrado.");
        }
        long idParcelamento = estornos.get(0);
        Contrato contrato = contrato(idParcelamento);
        List<Long> ocupados = jdbc.queryForList("select d.iddebito from tribdebito d join tribparcelamentodebito pd on pd.iddebito = d.iddebito"
                + " where pd.idparcelamento = ? and d.parcelado = 'S' order by d.iddebito", Long.class, idParcelamento);
        if (!ocupados.isEmpty()) {
            throw erro(HttpStatus.CONFLICT, "Os débitos " + ocupados + " já estão em outro parcelamento.");
        }
        transacao.executeWithoutResult(status -> {
            for (Long debito : contrato.debitos) {
                jdbc.update(TROCA + DO_DEBITO + " and p.situacaoantiga in (select situacaoparcela from tribsituacaoparcela where tiposituacaoparcela = ?)" + ABERTA,
                        debito, TIPO_PARCELADO);
                jdbc.update("update tribdebito set parcelado = 'S' where iddebito = ?", debito);
            }
            for (Long novo : debitosNovos(idParcelamento)) {
                jdbc.update(TROCA + DO_DEBITO + NO_TIPO, novo, TIPO_PARCELAMENTO_CANCELADO);
            }
            jdbc.update("update tribparcelamento set estornado = 'N' where idparcelamento = ?", idParcelamento);
            jdbc.update("update tribestornoparcelamento set desfeito = true, datadesfeito = current_date where idestornoparcelamento = ?", id);
        });
        ObjectNode resposta = requisicao.deepCopy();
        resposta.put("idparcelamento", idParcelamento);
        resposta.put("mensagem", "Estorno desfeito; parcelamento reativado.");
        return resposta;
    }

    /**
     * Records a monetary update of a plan for the month given (tribreajuste, tipo 1 mensal): each
     * revenue of its open instalments is brought from its last update (or the plan's date) up to
     * the end of that month by the indexes of the forma de correção of the plan's parameter; an
     * item keeps the revenue's updated values, its total before (valororiginal) and the amount
     * added (valoratualizacao), and the instalment takes the updated values.
     */
    synchronized ObjectNode reajustar(JsonNode requisicao, String usuario) {
        int ano = requisicao.path("ano").asInt();
        int mes = requisicao.path("mes").asInt();
        if (ano < 1900 || ano > 9999 || mes < 1 || mes > 12 || !requisicao.path("idparcelamento").canConvertToLong()) {
            throw erro(HttpStatus.BAD_REQUEST, "Informe ano (4 dígitos), mês (1 a 12) e idparcelamento.");
        }
        Map.Entry<Long, Contrato> entrada = contratoAtivo(requisicao.get("idparcelamento").asLong());
        Long formaCorrecao = jdbc.queryForList("select formacorrecao from tribparamparcelamento where idparametroparcelamento = ?",
                Long.class, entrada.getValue().idParametro).stream().filter(Objects::nonNull).findFirst()
                .orElseThrow(() -> erro(HttpStatus.CONFLICT, "O parâmetro do parcelamento " + entrada.getKey() + " não tem forma de correção."));
        LocalDate ate = LocalDate.of(ano, mes, 1).plusMonths(1).minusDays(1);
        String receitas = "select r.iddebitoparcelareceita, r.valor, r.valorjuros, r.valormulta, r.valorcorrecao, r.valordesconto,"
                + " (select max(cast(make_date(a.ano, a.mes, 1) + interval '1 month' - interval '1 day' as date)) from tribreajuste a"
                + " join tribdebitoparcelarecreajuste i on i.idreajuste = a.id where i.iddebitoparcelareceita = r.iddebitoparcelareceita and a.estornado = 'N') as atualizado"
                + " from tribdebitoparcelareceita r join tribdebitoparcela p on p.entidade = r.entidade and p.exercicio = r.exercicio"
                + " and p.tipocadastro = r.tipocadastro and p.cadastrogeral = r.cadastrogeral and p.guiarecolhimento = r.guiarecolhimento"
                + " and p.subdivida = r.subdivida and p.parcela = r.parcela" + DO_DEBITO + ABERTA + " order by r.iddebitoparcelareceita";
        long id = transacao.execute(status -> {
            long idReajuste = proximo("s05tribreajusete");
            jdbc.update("insert into tribreajuste (id, entidade, ano, mes, data, hora, usuario, observacao, tipo, estornado)"
                            + " values (?, ?, ?, ?, current_date, to_char(localtimestamp, 'HH24:MI:SS'), ?, ?, 1, 'N')",
                    idReajuste, entrada.getValue().plano.get("entidade").asLong(), ano, mes, usuario, requisicao.path("observacao").asText(null));
            for (Map<String, Object> receita : debitosNovos(entrada.getKey()).stream()
                    .flatMap(novo -> jdbc.queryForList(receitas, novo).stream()).collect(Collectors.toList())) {
                LocalDate de = receita.get("atualizado") == null ? LocalDate.parse(entrada.getValue().plano.get("dataparcelamento").asText())
                        : ((Date) receita.get("atualizado")).toLocalDate();
                BigDecimal fator = fator(formaCorrecao, de, ate);
                Object[] valores = new Object[COMPONENTES.length];
                BigDecimal antes = BigDecimal.ZERO, depois = BigDecimal.ZERO;
                for (int i = 0; i < COMPONENTES.length; i++) {
                    BigDecimal valor = receita.get(COMPONENTES[i]) == null ? BigDecimal.ZERO : (BigDecimal) receita.get(COMPONENTES[i]);
                    valores[i] = valor.multiply(fator).setScale(2, RoundingMode.HALF_EVEN);
                    antes = i < 4 ? antes.add(valor) : antes.subtract(valor);
                    depois = i < 4 ? depois.add((BigDecimal) valores[i]) : depois.subtract((BigDecimal) valores[i]);
                }
                Object idReceita = receita.get("iddebitoparcelareceita");
                jdbc.update("insert into tribdebitoparcelarecreajuste (idreajuste, iddebitoparcelareceita, valor, valorjuros, valormulta, valorcorrecao,"
                        + " valordesconto, valororiginal, valoratualizacao) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", idReajuste, idReceita, valores[0], valores[1],
                        valores[2], valores[3], valores[4], antes, depois.subtract(antes));
                jdbc.update("update tribdebitoparcelareceita set valor = ?, valorjuros = ?, valormulta = ?, valorcorrecao = ?, valordesconto = ?"
                        + " where iddebitoparcelareceita = ?", valores[0], valores[1], valores[2], valores[3], valores[4], idReceita);
            }
            return idReajuste;
        });
        ObjectNode resposta = mapper.createObjectNode();
        resposta.put("idreajsute", id);
        return resposta;
    }

    /**
     * What a value of the day de is worth on the day ate by the indexes that compose the forma de
     * correção over that time (indicecomposto): the percentages of the period compounded
     * (formacalculo P), the ratio of the accumulated percentages (A) or of the index values (V,
     * U) at the two ends.
     */
    private BigDecimal fator(long formaCorrecao, LocalDate de, LocalDate ate) {
        BigDecimal fator = BigDecimal.ONE;
        for (Map<String, Object> indice : jdbc.queryForList("select c.indicecorrecao, i.formacalculo, greatest(c.datainicial, ?) as inicio,"
                + " least(c.datafinal, ?) as fim from indicecomposto c join indicecorrecao i on i.indicecorrecao = c.indicecorrecao"
                + " where c.formacorrecao = ? and (c.datainicial is null or c.datainicial <= ?) and (c.datafinal is null or c.datafinal > ?)",
                Date.valueOf(de), Date.valueOf(ate), formaCorrecao, Date.valueOf(ate), Date.valueOf(de))) {
            Object id = indice.get("indicecorrecao");
            if ("P".equals(indice.get("formacalculo"))) {
                for (BigDecimal percentual : jdbc.queryForList("select valor from valorindice where indicecorrecao = ? and data > ? and data <= ?",
                        BigDecimal.class, id, indice.get("inicio"), indice.get("fim"))) {
                    fator = fator.multiply(BigDecimal.ONE.add(percentual.movePointLeft(2)));
                }
                continue;
            }
            String ultimo = "select valor from valorindice where indicecorrecao = ? and data <= ? order by data desc limit 1";
            List<BigDecimal> inicio = jdbc.queryForList(ultimo, BigDecimal.class, id, indice.get("inicio"));
            List<BigDecimal> fim = jdbc.queryForList(ultimo, BigDecimal.class, id, indice.get("fim"));
            if (inicio.isEmpty() || fim.isEmpty()) {
                continue;
            }
            fator = "A".equals(indice.get("formacalculo"))
                    ? fator.multiply(BigDecimal.ONE.add(inicio.get(0).movePointLeft(2))).divide(BigDecimal.ONE.add(fim.get(0).movePointLeft(2)), MathContext.DECIMAL64)
                    : inicio.get(0).signum() == 0 ? fator : fator.multiply(fim.get(0)).divide(inicio.get(0), MathContext.DECIMAL64);
        }
        return fator;
    }

    private ObjectNode resumo(Long idParcelamento, Contrato contrato) {
        JsonNode plano = contrato.plano;
        ObjectNode resumo = mapper.createObjectNode();
        resumo.set("tipocadastro", plano.get("tipocadastro"));
        resumo.set("cadastrogeral", plano.get("cadastrogeral"));
        resumo.set("numerocontrato", plano.get("numerocontrato"));
        resumo.set("anocontrato", plano.get("anocontrato"));
        resumo.set("datacontrato", plano.get("dataparcelamento"));
        resumo.put("idparcelamento", idParcelamento);
        resumo.put("idparametroparcelamento", contrato.idParametro);
        resumo.put("parcelaspagas", plano.get("numeroparcela").asInt() - contrato.parcelas.size());
        resumo.put("parcelasabertas", contrato.parcelas.size());
        resumo.put("descricao", "Parcelamento " + plano.get("numerocontrato").asText() + "/" + plano.get("anocontrato").asText());
        return resumo;
    }

    private List<Map.Entry<Long, Contrato>> contratosDaRequisicao(JsonNode parcelamentos) {
        if (!parcelamentos.isArray() || parcelamentos.isEmpty()) {
            throw erro(HttpStatus.BAD_REQUEST, "Informe ao menos um contrato.");
        }
        List<Map.Entry<Long, Contrato>> lista = new ArrayList<>();
        for (JsonNode parcelamento : parcelamentos) {
            lista.add(contratoAtivo(parcelamento.path("idparcelamento").asLong()));
        }
        return lista;
    }

    private Map.Entry<Long, Contrato> contratoAtivo(long idParcelamento) {
        Contrato contrato = contrato(idParcelamento);
        if (contrato.estornado) {
            throw erro(HttpStatus.CONFLICT, "Parcelamento " + idParcelamento + " está estornado.");
        }
        return Map.entry(idParcelamento, contrato);
    }

    /**
     * The plan of tribparcelamento with the debts it took and its open instalments (the parcels
     * of its new debt).
     */
    private Contrato contrato(long idParcelamento) {
        List<Map<String, Object>> linhas = jdbc.queryForList("select idparcelamento, entidade, tipocadastro, cadastrogeral, tipo, anocontrato, numerocontrato,"
                + " dataparcelamento, dataparcelamento as datacorrecao, numeroparcela, requerente, valorentrada, dataentrada, idparametroparcelamento, estornado"
                + " from tribparcelamento where idparcelamento = ?", idParcelamento);
        if (linhas.isEmpty()) {
            throw erro(HttpStatus.NOT_FOUND, "Parcelamento " + idParcelamento + " não encontrado.");
        }
        Contrato contrato = new Contrato();
        contrato.plano = mapper.valueToTree(linhas.get(0));
        contrato.idParametro = (Long) linhas.get(0).get("idparametroparcelamento");
        contrato.estornado = "S".equals(linhas.get(0).get("estornado"));
        contrato.debitos = jdbc.queryForList("select iddebito from tribparcelamentodebito where idparcelamento = ? order by iddebito", Long.class, idParcelamento);
        List<ObjectNode> novos = debitos(PARCELAS + " where d.iddebito in (select iddebitonovo from tribparcelamentodebitoorigem where idparcelamento = ?)" + ABERTAS + ORDEM, idParcelamento);
        contrato.plano.putArray("debitos").addAll(novos);
        Map<Integer, Parcela> parcelas = new TreeMap<>();
        for (ObjectNode novo : novos) {
            for (JsonNode receita : novo.get("parcelareceita")) {
                Parcela parcela = parcelas.computeIfAbsent(receita.get("parcela").asInt(), numero -> new Parcela());
                parcela.numero = receita.get("parcela").asInt();
                parcela.vencimento = data(receita, "datavencimento");
                parcela.valor = parcela.valor == null ? totalEntrada(receita) : parcela.valor.add(totalEntrada(receita));
            }
        }
        contrato.parcelas.addAll(parcelas.values());
        return contrato;
    }

    /**
     * Writes the plan generated: its row, the new debt with one parcel per instalment and its
     * revenues summed over the debts, the links to the debts, and the debts' open parcels taken to
     * the situation parcelado.
     */
    private void gravar(ObjectNode plano, JsonNode simulacao, List<ObjectNode> selecionados, Map<Long, ArrayNode> entradasPorDebito, String usuario) {
        long id = plano.get("idparcelamento").asLong();
        JsonNode origem = selecionados.get(0);
        long idOrigem = origem.get("iddebito").asLong();
        Long parcelado = situacao(TIPO_PARCELADO);
        Map<String, Object> aberta = jdbc.queryForMap("select p.situacaodebito, p.situacaolegal from tribdebitoparcela p" + DO_DEBITO + ABERTA + " order by p.parcela limit 1", idOrigem);
        Date hoje = Date.valueOf(LocalDate.now());
        Date dataParcelamento = Date.valueOf(plano.get("dataparcelamento").asText());
        jdbc.update("insert into tribparcelamento (idparcelamento, entidade, tipo, anocontrato, numerocontrato, dataparcelamento, datainclusao, dataentrada, numeroparcela,"
                        + " valorentrada, usuario, idparametroparcelamento, estornado, requerente, tipocadastro, cadastrogeral, conversao, situacao) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'N', ?, ?, ?, 'N', 1)",
                id, plano.get("entidade").asLong(), plano.path("tipo").asText(null), plano.get("anocontrato").asLong(), plano.get("numerocontrato").asLong(), dataParcelamento,
                hoje, Date.valueOf(plano.get("dataentrada").asText()), plano.get("numeroparcela").asLong(), plano.get("valorentrada").decimalValue(), usuario,
                simulacao.path("idParametroParcelamento").isNumber() ? simulacao.get("idParametroParcelamento").asLong() : null,
                plano.path("requerente").isNumber() ? plano.get("requerente").asLong() : null, plano.get("tipocadastro").asLong(), plano.get("cadastrogeral").asLong());
        long novo = proximo("s05iddebito");
        Object[] chave = {origem.get("entidade").asLong(), origem.get("exercicio").asLong(), origem.get("tipocadastro").asLong(), origem.get("cadastrogeral").asLong(),
                origem.get("guiarecolhimento").asLong()};
        jdbc.update("insert into tribdebito (iddebito, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, formacorrecao, constituido, parcelado,"
                        + " reparcelado, datalancamento, datainclusao, dataprimeiraparcela, numeroparcela, idparcelamento, usuario)"
                        + " select ?, ?, ?, ?, ?, ?, (select coalesce(max(subdivida), 0) + 1 from tribdebito where entidade = ? and exercicio = ? and tipocadastro = ?"
                        + " and cadastrogeral = ? and guiarecolhimento = ?), formacorrecao, 'S', 'N', 'N', ?, ?, ?, ?, ?, ? from tribdebito where iddebito = ?",
                novo, chave[0], chave[1], chave[2], chave[3], chave[4], chave[0], chave[1], chave[2], chave[3], chave[4], dataParcelamento, hoje,
                Date.valueOf(plano.get("dataentrada").asText()), plano.get("numeroparcela").asLong(), id, usuario, idOrigem);
        long subdivida = jdbc.queryForObject("select subdivida from tribdebito where iddebito = ?", Long.class, novo);
        Map<String, ObjectNode> receitas = new LinkedHashMap<>();
        entradasPorDebito.values().forEach(entradas -> entradas.forEach(entrada -> receitas.merge(entrada.get("parcela").asText() + "/" + entrada.get("receita").asText(),
                ((ObjectNode) entrada).deepCopy(), (soma, mais) -> {
                    for (String componente : COMPONENTES) {
                        soma.put(componente, soma.get(componente).decimalValue().add(mais.get(componente).decimalValue()));
                    }
                    return soma;
                })));
        long ultimaParcela = 0;
        for (ObjectNode receita : receitas.values()) {
            long parcela = receita.get("parcela").asLong();
            if (parcela != ultimaParcela) {
                jdbc.update("insert into tribdebitoparcela (iddebitoparcela, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela, datavencimento,"
                                + " situacaolegal, situacaodebito, datalancamento) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", proximo("s05iddebitoparcela"),
                        chave[0], chave[1], chave[2], chave[3], chave[4], subdivida, parcela, Date.valueOf(receita.get("datavencimento").asText()),
                        aberta.get("situacaolegal"), aberta.get("situacaodebito"), dataParcelamento);
                ultimaParcela = parcela;
            }
            jdbc.update("insert into tribdebitoparcelareceita (iddebitoparcelareceita, entidade, exercicio, tipocadastro, cadastrogeral, guiarecolhimento, subdivida, parcela,"
                            + " receita, valor, valorjuros, valormulta, valorcorrecao, valordesconto, valororiginal) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    proximo("s05debitoparcelareceitaid"), chave[0], chave[1], chave[2], chave[3], chave[4], subdivida, parcela, receita.get("receita").asText(),
                    receita.get("valor").decimalValue(), receita.get("valorjuros").decimalValue(), receita.get("valormulta").decimalValue(),
                    receita.get("valorcorrecao").decimalValue(), receita.get("valordesconto").decimalValue(), receita.get("valor").decimalValue());
        }
        for (ObjectNode debito : selecionados) {
            long iddebito = debito.get("iddebito").asLong();
            jdbc.update("insert into tribparcelamentodebito (idparcelamento, iddebito) values (?, ?)", id, iddebito);
            jdbc.update("insert into tribparcelamentodebitoorigem (idparcelamento, iddebito, iddebitonovo) values (?, ?, ?)", id, iddebito, novo);
            jdbc.update("update tribdebito set parcelado = 'S', idparcelamento = ? where iddebito = ?", id, iddebito);
            jdbc.update("update tribdebitoparcela p set situacaoantiga = situacaodebito, situacaodebito = ?" + DO_DEBITO + ABERTA, parcelado, iddebito);
        }
    }

    private List<Long> debitosNovos(long idParcelamento) {
        return jdbc.queryForList("select distinct iddebitonovo from tribparcelamentodebitoorigem where idparcelamento = ?", Long.class, idParcelamento);
    }

    /**
     * The town's parcel situation of the type given (TipoSituacaoParcela).
     */
    private Long situacao(long tipo) {
        return jdbc.queryForList("select min(situacaoparcela) from tribsituacaoparcela where tiposituacaoparcela = ?", Long.class, tipo).stream()
                .filter(Objects::nonNull).findFirst()
                .orElseThrow(() -> erro(HttpStatus.CONFLICT, "Não há situação de parcela do tipo " + tipo + " cadastrada."));
    }

    private long proximo(String sequencia) {
        jdbc.execute("create sequence if not exists " + sequencia);
        return jdbc.queryForObject("select nextval(?::regclass)", Long.class, sequencia);
    }

    /**
     * The debts of the simulation: of its cadastro and with open parcels (none in a plan).
     */
    private List<ObjectNode> selecionar(JsonNode simulacao) {
        if (!simulacao.path("debitos").isArray() || simulacao.path("debitos").isEmpty()) {
            throw erro(HttpStatus.BAD_REQUEST, "Informe ao menos um débito.");
        }
        Map<Long, ObjectNode> abertos = new LinkedHashMap<>();
        debitosPassiveis(simulacao).forEach(debito -> abertos.put(debito.get("iddebito").asLong(), (ObjectNode) debito));
        List<ObjectNode> selecionados = new ArrayList<>();
        for (JsonNode id : simulacao.get("debitos")) {
            ObjectNode debito = abertos.get(id.asLong());
            if (debito == null) {
                throw erro(HttpStatus.BAD_REQUEST, "Débito " + id.asText() + " sem parcelas em aberto no cadastro " + simulacao.get("tipoCadastro").asText()
                        + "/" + simulacao.get("cadastroGeral").asText() + ".");
            }
            selecionados.add(debito);
        }
        return selecionados;
    }

    /**
     * A debt's amounts summed by revenue (all its original instalments), keeping the revenue's
     * description, classification and legal situation.
     */
    private List<ObjectNode> porReceita(JsonNode debito) {
        Map<String, ObjectNode> receitas = new LinkedHashMap<>();
        for (JsonNode parcela : debito.get("parcelareceita")) {
            ObjectNode receita = receitas.computeIfAbsent(parcela.get("receita").asText(), codigo -> {
                ObjectNode nova = mapper.createObjectNode();
                nova.put("receita", codigo);
                nova.set("receita_descr", parcela.get("receita_descr"));
                nova.set("classificacao", parcela.get("classificacao"));
                nova.set("situacaolegal", parcela.get("situacaolegal"));
                for (String componente : COMPONENTES) {
                    nova.put(componente, BigDecimal.ZERO);
                }
                return nova;
            });
            for (String componente : COMPONENTES) {
                receita.put(componente, receita.get(componente).decimalValue().add(decimal(parcela, componente)));
            }
        }
        return new ArrayList<>(receitas.values());
    }

    private static BigDecimal totalDebito(JsonNode debito) {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonNode parcela : debito.get("parcelareceita")) {
            total = total.add(totalEntrada(parcela));
        }
        return total.setScale(2, RoundingMode.HALF_EVEN);
    }

    private static BigDecimal totalEntrada(JsonNode parcela) {
        return decimal(parcela, "valor").add(decimal(parcela, "valorjuros")).add(decimal(parcela, "valormulta"))
                .add(decimal(parcela, "valorcorrecao")).subtract(decimal(parcela, "valordesconto"));
    }

    /**
     * Equal shares in cents; the cents left over go to the first.
     */
    private static List<BigDecimal> dividir(BigDecimal valor, int partes) {
        BigDecimal parte = valor.divide(BigDecimal.valueOf(partes), 2, RoundingMode.DOWN);
        List<BigDecimal> lista = new ArrayList<>();
        lista.add(valor.subtract(parte.multiply(BigDecimal.valueOf(partes - 1L))));
        for (int i = 1; i < partes; i++) {
            lista.add(parte);
        }
        return lista;
    }

    private static BigDecimal decimal(JsonNode no, String campo) {
        JsonNode valor = no.path(campo);
        if (valor.isMissingNode() || valor.isNull() || valor.asText().isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            return valor.isNumber() ? valor.decimalValue() : new BigDecimal(valor.asText());
        } catch (NumberFormatException e) {
            throw erro(HttpStatus.BAD_REQUEST, "Valor inválido em " + campo + ": " + valor.asText());
        }
    }

    private static long exigirNumero(JsonNode no, String campo) {
        if (!no.path(campo).canConvertToLong() && !no.path(campo).asText("").matches("\\d+")) {
            throw erro(HttpStatus.BAD_REQUEST, "Informe " + campo + ".");
        }
        return no.path(campo).asLong();
    }

    private static LocalDate data(JsonNode no, String campo) {
        try {
            return LocalDate.parse(no.path(campo).asText(""));
        } catch (DateTimeParseException e) {
            throw erro(HttpStatus.BAD_REQUEST, "Data inválida em " + campo + ": " + no.path(campo).asText());
        }
    }

    private static LocalDate dataOuHoje(JsonNode no, String campo) {
        return no.hasNonNull(campo) ? data(no, campo) : LocalDate.now();
    }

    static ErroHttp erro(HttpStatus status, String mensagem) {
        return new ErroHttp(status, Map.of("error", Objects.toString(mensagem)));
    }
}
