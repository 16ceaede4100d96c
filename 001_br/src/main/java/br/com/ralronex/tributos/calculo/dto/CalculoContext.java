/*
 * Abstract base for calculation contexts. It holds a cache of named Double results, written
 * through put and read through get, and offers lowercase helper functions that compute on those
 * numbers: rounding, minimum, powers, date parts, registry-field lookups and value-table lookups.
 * Truth values travel as doubles, 1 for true and 0 for false, as existeisencao and
 * castExpressaoCalculoToDouble produce them and verdadeiro and falso test them. Cached reads,
 * registry fields and table results all pass through addTrace. addTrace records an entry only when
 * registroTraceAtual is non-blank and traceAtivo is not FALSE, so callers set those fields before
 * evaluating. tabelavalores needs calculoTabelaValores to be set first.
 */
package br.com.ralronex.tributos.calculo.dto;

import br.com.ralronex.tributos.calculo.annotations.AutoCompleteDetail;
import br.com.ralronex.tributos.calculo.annotations.AutoCompleteParameter;
import br.com.ralronex.tributos.calculo.exception.CalculoException;
import br.com.ralronex.tributos.calculo.exception.TabelaValorException;
import br.com.ralronex.tributos.calculo.service.CalculoTabelaValores;
import br.com.ralronex.tributos.util.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
public abstract class CalculoContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalculoContext.class);
    /**
     * Groups 1 to 3 capture a four-digit year, two-digit month and two-digit day. The pattern is
     * not anchored, so find() also matches the first such run inside longer text, for example a
     * timestamp with a time part.
     */
    private static final String REGEX_DATA = "([0-9]{4})-([0-9]{2})-([0-9]{2})";

    /**
     * Read once from the system clock when the instance is created. exercicioatual() returns it,
     * and the Lombok setter lets callers replace it.
     */
    protected Integer exercicioatual = LocalDate.now().getYear();
    /**
     * Key under which addTrace files entries. While it stays blank, as it is by default, nothing
     * is traced even if traceAtivo is true.
     */
    protected String registroTraceAtual = "";
    protected Boolean traceAtivo = Boolean.FALSE;
    protected CalculoTabelaValores calculoTabelaValores;
    /**
     * Computed results by key, kept in insertion order. put rejects infinite and NaN values; get
     * returns null for a key that was never put.
     */
    protected Map<String, Double> cache = new LinkedHashMap<>();
    /**
     * Trace entries grouped by the registroTraceAtual value in force at each read, each list in
     * the order the reads happened.
     */
    protected Map<String, List<VariavelDTO>> trace = new LinkedHashMap<>();

    /**
     * Returns 1.0 as soon as one exemption of the registry has the given code and 0.0 otherwise,
     * so the result fits the 1/0 truth convention that verdadeiro and falso check.
     */
    @AutoCompleteDetail(label = "Retorna se o cadastro possui uma isenção com o código informado")
    public Double existeisencao(@AutoCompleteParameter("cadastro") final CadastroDTO cadastro, @AutoCompleteParameter("isencao") final Long isencao) {
        return cadastro.getIsencoes()
                .stream()
                .filter(cadastroIsencaoDTO -> cadastroIsencaoDTO.getIsencao().equals(isencao))
                .findFirst()
                .map(cadastroIsencaoDTO -> 1d)
                .orElse(0d);
    }

    /**
     * The Double and Integer overloads convert to long first; longValue truncates, so 12.9 looks
     * up exemption 12.
     */
    public Double existeisencao(final CadastroDTO cadastro, final Double isencao) {
        return existeisencao(cadastro, isencao.longValue());
    }

    public Double existeisencao(final CadastroDTO cadastro, final Integer isencao) {
        return existeisencao(cadastro, isencao.longValue());
    }

    /**
     * Returns null for an absent key. The read is traced under the name "#key" with whatever value
     * was found, null included.
     */
    public Double get(final String key) {
        final Double valor = cache.get(key);
        addTrace(registroTraceAtual, String.format("#%s", key), valor);
        LOGGER.trace("CAMPO do calculo: {}, valor: {}", key, valor);
        return valor;
    }

    /**
     * Strings are rejected with the key named in the message, and booleans map to 1.0 or 0.0.
     * Anything else goes through toString and Double.valueOf, so Integer 5 gives 5.0, a
     * non-numeric object throws NumberFormatException and a null expressao throws
     * NullPointerException.
     */
    public Double castExpressaoCalculoToDouble(final String key, final Object expressao) {
        if (expressao instanceof String) {
            throw new CalculoException(String.format("Resultado da expressão \"%s\" não pode ser do tipo texto \"%s\".", key, expressao));
        } else if (expressao instanceof Boolean) {
            return (Boolean.TRUE.equals(expressao) ? 1D : 0D);
        } else {
            return Double.valueOf(expressao.toString());
        }
    }

    /**
     * A null valor throws NullPointerException at the isInfinite check before anything is stored.
     */
    public void put(final String key, final Double valor) {
        // Infinity and NaN usually come from dividing by zero, so they fail here with the key named
        // instead of propagating.
        if (valor.isInfinite() || valor.isNaN()) {
            throw new CalculoException(String.format("Resultado da expressão \"%s\" foi \"%s\". Verifique se a função executa divisão por zero ou se os valores são muito grandes.", key, valor));
        }
        cache.put(key, valor);
    }

    /**
     * The comparison is exact through BigDecimal, so 1.0 is true while 0.999 or 2.0 are not.
     */
    @AutoCompleteDetail(label = "Retorna se o valor é verdadeiro")
    public boolean verdadeiro(@AutoCompleteParameter("valor") final Double valor) {
        return BigDecimal.valueOf(valor).compareTo(BigDecimal.ONE) == 0;
    }

    /**
     * Only an exact zero counts, so a value such as 2.0 is neither verdadeiro nor falso.
     */
    @AutoCompleteDetail(label = "Retorna se o valor é falso")
    public boolean falso(@AutoCompleteParameter("valor") final Double valor) {
        return BigDecimal.valueOf(valor).compareTo(BigDecimal.ZERO) == 0;
    }

    @AutoCompleteDetail(label = "Arredonda o valor para duas casas decimais")
    public Double arredonda(@AutoCompleteParameter("valor") final Double valor) {
        return this.arredonda(valor, 2);
    }

    /**
     * HALF_DOWN sends exact ties toward zero: 2.345 becomes 2.34 while 2.346 becomes 2.35.
     * BigDecimal.valueOf works from the double's shortest decimal string, so 2.345 really is a tie
     * here. A negative casas rounds to tens, hundreds and so on.
     */
    @AutoCompleteDetail(label = "Arredonda o valor para o número de casas informados")
    public Double arredonda(@AutoCompleteParameter("valor") final Double valor, @AutoCompleteParameter("numeroCasas") final Integer casas) {
        return BigDecimal.valueOf(valor).setScale(casas, RoundingMode.HALF_DOWN).doubleValue();
    }

    public Double arredonda(final Integer valor) {
        return this.arredonda(valor, 2);
    }

    /**
     * For integers a non-negative casas changes nothing but the scale. A negative casas rounds:
     * 1234 with casas -2 gives 1200, because the discarded 34 is below half of 100.
     */
    public Double arredonda(final Integer valor, final Integer casas) {
        return BigDecimal.valueOf(valor.intValue()).setScale(casas, RoundingMode.HALF_DOWN).doubleValue();
    }

    @AutoCompleteDetail(label = "Retorna o menor entre dois valores")
    public Double menorvalor(@AutoCompleteParameter("valor1") Double valor1, @AutoCompleteParameter("valor2") Double valor2) {
        return Double.min(valor1, valor2);
    }

    /**
     * The mixed Integer and Double overloads widen the Integer to double, so every variant returns
     * a Double.
     */
    public Double menorvalor(final Integer valor1, final Integer valor2) {
        return Double.min(valor1, valor2);
    }

    public Double menorvalor(final Double valor1, final Integer valor2) {
        return Double.min(valor1, valor2);
    }

    public Double menorvalor(final Integer valor1, final Double valor2) {
        return Double.min(valor1, valor2);
    }

    /**
     * A negative input gives NaN, which put rejects if the result is stored.
     */
    @AutoCompleteDetail(label = "Retorna a raiz quadrada do número")
    public Double raizquadrada(@AutoCompleteParameter("valor") final Double valor) {
        return Math.sqrt(valor);
    }

    public Double raizquadrada(final Integer valor) {
        return Math.sqrt(valor);
    }

    /**
     * A zero base with a negative exponent gives Infinity, and huge results overflow to Infinity;
     * put rejects both.
     */
    @AutoCompleteDetail(label = "Retorna o resultado da exponenciação entre os dois valores")
    public Double exponenciacao(@AutoCompleteParameter("valor") final Double valor, @AutoCompleteParameter("exponencial") final Integer exponencial) {
        return Math.pow(valor, exponencial);
    }

    public Double exponenciacao(final Integer valor, final Integer exponencial) {
        return Math.pow(valor, exponencial);
    }

    @AutoCompleteDetail(label = "Eleva o valor ao quadrado")
    public Double quadrado(@AutoCompleteParameter("valor") final Double valor) {
        return exponenciacao(valor, 2);
    }

    public Double quadrado(final Integer valor) {
        return exponenciacao(valor, 2);
    }

    /**
     * Each overload returns the field unchanged after logCampo. Because logCampo traces before its
     * null check, a null field still appears in the trace before the CalculoException is thrown.
     */
    public Double getcampocadastro(final Double campo, final String nomeCampo) {
        logCampo(campo, nomeCampo);
        return campo;
    }

    public Long getcampocadastro(final Long campo, final String nomeCampo) {
        logCampo(campo, nomeCampo);
        return campo;
    }

    public Integer getcampocadastro(final Integer campo, final String nomeCampo) {
        logCampo(campo, nomeCampo);
        return campo;
    }

    public String getcampocadastro(final String campo, final String nomeCampo) {
        logCampo(campo, nomeCampo);
        return campo;
    }

    private void logCampo(final Object campo, final String nomeCampo) {
        addTrace(registroTraceAtual, nomeCampo, campo);
        LOGGER.trace("CAMPO: {}, valor: {}", nomeCampo, campo);

        if (Objects.isNull(campo)) {
            LOGGER.error("CAMPO {} nulo", nomeCampo);
            throw new CalculoException(String.format("Campo %s nulo.", nomeCampo));
        }
    }

    /**
     * The parameters pass unchanged to calculoTabelaValores. A null result throws with the table
     * name and the parameters joined by commas, so only found values reach the trace.
     */
    public Double tabelavalores(final String nomeTabela, final Object... parametros) {
        final Double valor = calculoTabelaValores.calculaTabelaValores(nomeTabela, parametros);
        if (Objects.isNull(valor)) {
            throw new TabelaValorException(String.format("Resultado não encontrado na tabela de valor \"%s\". Parâmetros: \"%s\".",
                    nomeTabela, Stream.of(parametros).map(Object::toString).collect(Collectors.joining(", "))));
        }
        addTrace(registroTraceAtual, String.format("tabelavalores(\"%s\")", nomeTabela), valor);
        return valor;
    }

    /**
     * The numeric variants parse the text from campotexto. A non-numeric answer throws
     * NumberFormatException, and Integer.valueOf also rejects decimals such as "3.5".
     */
    public Double campo(final CadastroDTO cadastro, final String identificador) {
        return Double.valueOf(campotexto(cadastro, identificador));
    }

    public Integer campointeiro(final CadastroDTO cadastro, final String identificador) {
        return Integer.valueOf(campotexto(cadastro, identificador));
    }

    public String campotexto(final CadastroDTO cadastro, final String identificador) {
        return campotexto(cadastro, identificador, null);
    }

    /**
     * When the answer is missing, the default's toString is parsed instead, so a default of 0
     * yields 0.0.
     */
    public Double campo(final CadastroDTO cadastro, final String identificador, final Object valorDefault) {
        return Double.valueOf(campotexto(cadastro, identificador, valorDefault));
    }

    public Integer campointeiro(final CadastroDTO cadastro, final String identificador, final Object valorDefault) {
        return Integer.valueOf(campotexto(cadastro, identificador, valorDefault));
    }

    /**
     * Only lowercase boletim keys are found, because the identifier is lowercased. An absent key
     * and a key whose valor is null both count as missing. Missing with no default throws;
     * otherwise the default's string is traced and returned as if it were the answer.
     */
    public String campotexto(final CadastroDTO cadastro, final String identificador, final Object valorDefault) {
        String valor = cadastro.getBoletim()
                .getOrDefault(identificador.toLowerCase(), new RespostaDTO())
                .getValor();

        if (Objects.isNull(valor)) {
            if (Objects.isNull(valorDefault)) {
                throw new CalculoException(String.format("Campo do boletim \"%s\" nulo", identificador));
            }
            valor = valorDefault.toString();
        }
        addTrace(registroTraceAtual, String.format("campo(cadastro, \"%s\")", identificador), valor);
        LOGGER.trace("Campo do boletim {}, valor {}", identificador, valor);
        return valor;
    }

    /**
     * The identifier is not lowercased here, unlike campotexto, so it must match the boletim key
     * exactly. The method returns the multiple-choice value, not the text answer.
     */
    public Double valoralternativa(final CadastroDTO cadastro, final String identificador) {
        final RespostaDTO resposta = cadastro.getBoletim().get(identificador);

        if (Objects.isNull(resposta)) {
            throw new CalculoException(String.format("Campo do boletim \"%s\" nulo", identificador));
        }

        if (Objects.isNull(resposta.getAlternativaValor())) {
            throw new CalculoException(String.format("Campo do boletim \"%s\" não possui valor de múltipla escolha", identificador));
        }

        addTrace(registroTraceAtual, String.format("valoralternativa(cadastro, \"%s\")", identificador), resposta.getAlternativaValor());
        LOGGER.trace("Campo do boletim {}, valor alternativa {}", identificador, resposta.getAlternativaValor());
        return resposta.getAlternativaValor();
    }

    // Registra a variável no trace do identificador, apenas quando o trace está ativo
    protected void addTrace(final String identificador, final String variavel, final Object valor) {
        // Only an explicit FALSE or a blank identifier stops tracing; a null traceAtivo lets
        // entries through.
        if (Boolean.FALSE.equals(traceAtivo) || StringUtils.isBlank(identificador)) {
            return;
        }

        final VariavelDTO variavelDTO = new VariavelDTO();
        variavelDTO.setVariavel(variavel);
        variavelDTO.setValor(valor);

        // The list for an identifier is created on its first entry, and later entries are appended
        // in call order.
        if (trace.containsKey(identificador)) {
            trace.get(identificador).add(variavelDTO);
        } else {
            final List<VariavelDTO> variaveis = new ArrayList<>();
            variaveis.add(variavelDTO);
            trace.put(identificador, variaveis);
        }
    }

    /**
     * The comparison ignores case. A null a throws NullPointerException and a null b returns
     * false.
     */
    public boolean comparestringequals(final String a, final String b) {
        return a.equalsIgnoreCase(b);
    }

    public boolean comparestringnotequals(final String a, final String b) {
        return !a.equalsIgnoreCase(b);
    }

    /**
     * A String a compares case-insensitively with b's string form. Any other a is compared
     * numerically through string forms, so 2 equals 2.0, while a non-numeric b throws
     * NumberFormatException.
     */
    public boolean compareObjectEquals(final Object a, final Object b) {
        if (a instanceof String) {
            return comparestringequals(String.valueOf(a), String.valueOf(b));
        }
        return new BigDecimal(String.valueOf(a)).compareTo(new BigDecimal(String.valueOf(b))) == 0;
    }

    public boolean compareObjectNotEquals(final Object a, final Object b) {
        return !compareObjectEquals(a, b);
    }

    /**
     * Blank input returns 0, and so does text with no yyyy-MM-dd run. The parts are not checked as
     * a calendar date, so a month of 13 passes through as 13.
     */
    @AutoCompleteDetail(label = "Extrai o dia da data no formato YYYY-MM-DD")
    public long extraidia(@AutoCompleteParameter("data") final String data) {
        if (StringUtils.isBlank(data)) {
            return 0;
        }
        return this.extraiCampoData(data, 3);
    }

    @AutoCompleteDetail(label = "Extrai o mês da data no formato YYYY-MM-DD")
    public long extraimes(@AutoCompleteParameter("data") final String data) {
        if (StringUtils.isBlank(data)) {
            return 0;
        }
        return this.extraiCampoData(data, 2);
    }

    @AutoCompleteDetail(label = "Extrai o ano da data no formato YYYY-MM-DD")
    public long extraiano(@AutoCompleteParameter("data") final String data) {
        if (StringUtils.isBlank(data)) {
            return 0;
        }
        return this.extraiCampoData(data, 1);
    }

    // campo é o grupo da expressão: 1 = ano, 2 = mês, 3 = dia
    private long extraiCampoData(final String data, final Integer campo) {
        final Pattern pattern = Pattern.compile(REGEX_DATA);
        final Matcher matcher = pattern.matcher(data);

        if (matcher.find()) {
            return Long.parseLong(matcher.group(campo));
        }

        return 0;
    }

    @AutoCompleteDetail(label = "Retorna o ano atual")
    public Integer exercicioatual() {
        return this.exercicioatual;
    }

    @AutoCompleteDetail(label = "Retorna data em dias")
    public long data(@AutoCompleteParameter("data") final String data) {
        if (StringUtils.isBlank(data)) {
            return 0;
        }

        final LocalDate formattedDate = DateUtils.stringToLocalDate(data);

        return formattedDate.toEpochDay();
    }

    @AutoCompleteDetail(label = "Retorna se o cadastro possui o valor de acordo com identificador informado")
    public boolean camponulo(@AutoCompleteParameter("cadastro") CadastroDTO cadastro, @AutoCompleteParameter("identificador") String identificador) {
        return Objects.isNull(
                cadastro.getBoletim()
                        .getOrDefault(identificador.toLowerCase(), new RespostaDTO())
                        .getValor()
        );
    }
}
