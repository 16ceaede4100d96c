// Stand-in for the instalment plan engine of the AISE web services (tparcelamentos,
// tEstornoParcelamento, tatualizacaomonetaria): the debts open for instalments, simulation and
// generation of plans, settlement of contracts with a collection guide, printing, reversal and
// monetary updates, all kept in memory.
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * The AISE reads the debts from the tax database it shares with the program; this stand-in knows
 * the debts loaded into it (POST /aise/stub/debitos, in the JSON the AISE answers for
 * DebitosPassiveisParcelamento) and the plans it generated itself.
 */
@Component
class AiseParcelamentos {

    private static final String[] COMPONENTES = {"valor", "valorjuros", "valormulta", "valorcorrecao", "valordesconto"};
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final ObjectMapper mapper;
    /** Debts known to the stand-in, by iddebito. */
    private final Map<Long, ObjectNode> debitos = new ConcurrentHashMap<>();
    /** Debts in an active plan: iddebito to idparcelamento. */
    private final Map<Long, Long> debitosParcelados = new ConcurrentHashMap<>();
    private final Map<Long, Contrato> contratos = new ConcurrentHashMap<>();
    /** Reversals: idestornoparcelamento to idparcelamento. */
    private final Map<Long, Long> estornos = new ConcurrentHashMap<>();
    /** Collection guides issued, by number. */
    private final Map<Long, ObjectNode> guias = new ConcurrentHashMap<>();
    private final Map<Integer, AtomicLong> numerosContrato = new ConcurrentHashMap<>();
    private final AtomicLong idsParcelamento = new AtomicLong();
    private final AtomicLong idsEstorno = new AtomicLong();
    private final AtomicLong numerosGuia = new AtomicLong();
    private final AtomicLong idsReajuste = new AtomicLong();

    /**
     * A generated plan: its answer as given, the debts it took and its instalments.
     */
    private static class Contrato {
        ObjectNode plano;
        List<Long> debitos;
        String usuario;
        Long idParametro;
        boolean estornado;
        final List<Parcela> parcelas = new ArrayList<>();
        final List<Long> reajustes = new ArrayList<>();
    }

    private static class Parcela {
        int numero;
        LocalDate vencimento;
        BigDecimal valor;
    }

    AiseParcelamentos(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Loads debts: each needs iddebito, entidade, exercicio, tipocadastro, cadastrogeral,
     * guiarecolhimento, subdivida and parcelareceita entries with receita, the amounts and
     * datavencimento. A debt loaded again is replaced.
     */
    int carregarDebitos(JsonNode lista) {
        if (lista == null || !lista.isArray() || lista.isEmpty()) {
            throw erro(HttpStatus.BAD_REQUEST, "Envie uma lista de débitos.");
        }
        List<ObjectNode> validos = new ArrayList<>();
        for (JsonNode debito : lista) {
            for (String campo : List.of("iddebito", "entidade", "exercicio", "tipocadastro", "cadastrogeral", "guiarecolhimento", "subdivida")) {
                if (!debito.path(campo).canConvertToLong()) {
                    throw erro(HttpStatus.BAD_REQUEST, "Débito sem " + campo + " numérico: " + debito);
                }
            }
            if (!debito.path("parcelareceita").isArray() || debito.path("parcelareceita").isEmpty()) {
                throw erro(HttpStatus.BAD_REQUEST, "Débito " + debito.path("iddebito") + " sem parcelareceita.");
            }
            for (JsonNode parcela : debito.get("parcelareceita")) {
                if (parcela.path("receita").asText("").isBlank()) {
                    throw erro(HttpStatus.BAD_REQUEST, "Parcela sem receita no débito " + debito.path("iddebito") + ".");
                }
                data(parcela, "datavencimento");
            }
            ObjectNode copia = debito.deepCopy();
            copia.put("valordebito", totalDebito(copia));
            validos.add(copia);
        }
        validos.forEach(debito -> debitos.put(debito.get("iddebito").asLong(), debito));
        return validos.size();
    }

    /**
     * The loaded debts of the cadastro that no active plan holds.
     */
    ArrayNode debitosPassiveis(JsonNode parametro) {
        long tipoCadastro = exigirNumero(parametro, "tipoCadastro");
        long cadastroGeral = exigirNumero(parametro, "cadastroGeral");
        ArrayNode resposta = mapper.createArrayNode();
        debitos.values().stream()
                .filter(debito -> debito.get("tipocadastro").asLong() == tipoCadastro && debito.get("cadastrogeral").asLong() == cadastroGeral)
                .filter(debito -> !debitosParcelados.containsKey(debito.get("iddebito").asLong()))
                .sorted(Comparator.comparing((ObjectNode debito) -> debito.get("iddebito").asLong()))
                .forEach(debito -> resposta.add(debito.deepCopy()));
        return resposta;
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
     * fall due monthly from dataEntrada. With gerar the plan becomes a contract.
     */
    synchronized ObjectNode plano(JsonNode simulacao, boolean gerar, String usuario) {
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
        Long idParcelamento = gerar ? idsParcelamento.incrementAndGet() : null;
        int anoContrato = simulacao.path("anoContrato").asInt(dataParcelamento.getYear());
        Long numeroContrato = gerar ? numerosContrato.computeIfAbsent(anoContrato, ano -> new AtomicLong()).incrementAndGet() : null;
        plano.put("idparcelamento", idParcelamento);
        plano.put("entidade", selecionados.get(0).get("entidade").asInt());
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
            Contrato contrato = new Contrato();
            contrato.plano = plano.deepCopy();
            contrato.debitos = selecionados.stream().map(debito -> debito.get("iddebito").asLong()).collect(Collectors.toList());
            contrato.usuario = usuario;
            contrato.idParametro = simulacao.path("idParametroParcelamento").isNumber() ? simulacao.get("idParametroParcelamento").asLong() : null;
            for (int indice = 0; indice < valores.size(); indice++) {
                Parcela parcela = new Parcela();
                parcela.numero = indice + 1;
                parcela.vencimento = primeiroVencimento.plusMonths(indice);
                parcela.valor = valores.get(indice);
                contrato.parcelas.add(parcela);
            }
            contratos.put(idParcelamento, contrato);
            contrato.debitos.forEach(id -> debitosParcelados.put(id, idParcelamento));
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
        contratos.entrySet().stream()
                .filter(entrada -> !entrada.getValue().estornado)
                .filter(entrada -> entrada.getValue().plano.get("tipocadastro").asLong() == tipoCadastro
                        && entrada.getValue().plano.get("cadastrogeral").asLong() == cadastroGeral)
                .filter(entrada -> tipo == null || tipo.equals(entrada.getValue().plano.path("tipo").asText()))
                .sorted(Map.Entry.comparingByKey())
                .forEach(entrada -> resposta.add(resumo(entrada.getKey(), entrada.getValue())));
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
     * The debts of a generated plan as the plan holds them (its instalments per revenue).
     */
    ArrayNode debitosParcelamento(long idParcelamento) {
        Contrato contrato = contratos.get(idParcelamento);
        if (contrato == null) {
            throw erro(HttpStatus.NOT_FOUND, "Parcelamento " + idParcelamento + " não encontrado.");
        }
        return contrato.plano.get("debitos").deepCopy();
    }

    /**
     * The plan's debts as they were before it, to show what a reversal gives back.
     */
    ObjectNode simularEstorno(JsonNode requisicao) {
        Map.Entry<Long, Contrato> entrada = contratoAtivo(requisicao.path("idparcelamento").asLong());
        ObjectNode plano = entrada.getValue().plano.deepCopy();
        ArrayNode originais = plano.putArray("debitos");
        entrada.getValue().debitos.forEach(id -> originais.add(debitos.get(id).deepCopy()));
        return plano;
    }

    synchronized ObjectNode estornar(JsonNode requisicao) {
        Map.Entry<Long, Contrato> entrada = contratoAtivo(requisicao.path("idparcelamento").asLong());
        if (requisicao.path("motivo").asText("").isBlank() || requisicao.path("usuario").asText("").isBlank()) {
            throw erro(HttpStatus.BAD_REQUEST, "Informe motivo e usuario do estorno.");
        }
        entrada.getValue().estornado = true;
        entrada.getValue().debitos.forEach(debitosParcelados::remove);
        long id = idsEstorno.incrementAndGet();
        estornos.put(id, entrada.getKey());
        ObjectNode resposta = requisicao.deepCopy();
        resposta.put("idestornoparcelamento", id);
        if (!resposta.hasNonNull("dataestorno")) {
            resposta.put("dataestorno", LocalDate.now().toString());
        }
        resposta.put("mensagem", String.format("Parcelamento %s/%s estornado; %d débito(s) devolvido(s).",
                entrada.getValue().plano.get("numerocontrato").asText(), entrada.getValue().plano.get("anocontrato").asText(),
                entrada.getValue().debitos.size()));
        return resposta;
    }

    /**
     * Undoes a reversal while none of its debts went into another plan.
     */
    synchronized ObjectNode desfazerEstorno(JsonNode requisicao) {
        long id = requisicao.path("idestornoparcelamento").asLong();
        Long idParcelamento = estornos.get(id);
        if (idParcelamento == null) {
            throw erro(HttpStatus.NOT_FOUND, "Estorno de parcelamento " + id + " não encontrado.");
        }
        Contrato contrato = contratos.get(idParcelamento);
        List<Long> ocupados = contrato.debitos.stream().filter(debitosParcelados::containsKey).collect(Collectors.toList());
        if (!ocupados.isEmpty()) {
            throw erro(HttpStatus.CONFLICT, "Os débitos " + ocupados + " já estão em outro parcelamento.");
        }
        contrato.estornado = false;
        contrato.debitos.forEach(debito -> debitosParcelados.put(debito, idParcelamento));
        estornos.remove(id);
        ObjectNode resposta = requisicao.deepCopy();
        resposta.put("idparcelamento", idParcelamento);
        resposta.put("mensagem", "Estorno desfeito; parcelamento reativado.");
        return resposta;
    }

    /**
     * Records a monetary update of a plan for the month given.
     */
    ObjectNode reajustar(JsonNode requisicao) {
        long ano = requisicao.path("ano").asLong();
        long mes = requisicao.path("mes").asLong();
        if (ano < 1900 || ano > 9999 || mes < 1 || mes > 12 || !requisicao.path("idparcelamento").canConvertToLong()) {
            throw erro(HttpStatus.BAD_REQUEST, "Informe ano (4 dígitos), mês (1 a 12) e idparcelamento.");
        }
        Contrato contrato = contratos.get(requisicao.get("idparcelamento").asLong());
        if (contrato != null && contrato.estornado) {
            throw erro(HttpStatus.CONFLICT, "O parcelamento " + requisicao.get("idparcelamento").asLong() + " está estornado.");
        }
        long id = idsReajuste.incrementAndGet();
        if (contrato != null) {
            contrato.reajustes.add(id);
        }
        ObjectNode resposta = mapper.createObjectNode();
        resposta.put("idreajsute", id);
        return resposta;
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
        resumo.put("parcelaspagas", 0);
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
        Contrato contrato = contratos.get(idParcelamento);
        if (contrato == null) {
            throw erro(HttpStatus.NOT_FOUND, "Parcelamento " + idParcelamento + " não encontrado.");
        }
        if (contrato.estornado) {
            throw erro(HttpStatus.CONFLICT, "Parcelamento " + idParcelamento + " está estornado.");
        }
        return Map.entry(idParcelamento, contrato);
    }

    /**
     * The debts of the simulation: known, of its cadastro and in no active plan.
     */
    private List<ObjectNode> selecionar(JsonNode simulacao) {
        long tipoCadastro = exigirNumero(simulacao, "tipoCadastro");
        long cadastroGeral = exigirNumero(simulacao, "cadastroGeral");
        if (!simulacao.path("debitos").isArray() || simulacao.path("debitos").isEmpty()) {
            throw erro(HttpStatus.BAD_REQUEST, "Informe ao menos um débito.");
        }
        List<ObjectNode> selecionados = new ArrayList<>();
        for (JsonNode id : simulacao.get("debitos")) {
            ObjectNode debito = debitos.get(id.asLong());
            if (debito == null || debito.get("tipocadastro").asLong() != tipoCadastro || debito.get("cadastrogeral").asLong() != cadastroGeral) {
                throw erro(HttpStatus.BAD_REQUEST, "Débito " + id.asText() + " não encontrado para o cadastro " + tipoCadastro + "/" + cadastroGeral + ".");
            }
            if (debitosParcelados.containsKey(id.asLong())) {
                throw erro(HttpStatus.CONFLICT, "Débito " + id.asText() + " já está no parcelamento " + debitosParcelados.get(id.asLong()) + ".");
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
