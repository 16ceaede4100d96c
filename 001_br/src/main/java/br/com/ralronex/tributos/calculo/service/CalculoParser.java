/*
 * Translates tax-calculation scripts into source text for the calculation function. Each script is
 * a list of lines, and each line has an identifier and an expression in a small language.
 * parseLinhas fills one template per line. For each line, parse rewrites the expression: #name
 * references become name() calls, registry attributes become getcampocadastro lookups, string and
 * object comparisons become helper calls, and the words e/ou become && and ||. parseLinhaDebugMode
 * builds a single line together with debug templates for the earlier lines it references.
 * extractCamposDinamicos scans the same scripts for dynamic-field calls so those fields can be
 * loaded before execution.
 */
package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.core.utils.FileUtils;
import br.com.ralronex.tributos.calculo.domain.TipoCampoDinamico;
import br.com.ralronex.tributos.calculo.dto.CampoDinamicoScriptDTO;
import br.com.ralronex.tributos.calculo.exception.CalculoException;
import br.com.ralronex.tributos.domain.calculo.CalculoConfigBase;
import br.com.ralronex.tributos.domain.calculo.CalculoScriptBase;
import br.com.ralronex.tributos.domain.calculo.TipoCalculoScript;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static methods and constant patterns and keeps no state; the private constructor
 * below prevents instances.
 */
public class CalculoParser {

    private CalculoParser() {
    }

    private static final String TEMPLATE_FUNCAO_CALCULO = "br/com/ralronex/tributos/calculo/template-funcao-calculo.txt";
    private static final String TEMPLATE_FUNCAO_CALCULO_DEBUG = "br/com/ralronex/tributos/calculo/template-funcao-calculo-debug.txt";
    /**
     * Matches a line reference, and group 1 is the bare name, so "#base * 2" becomes "base() * 2".
     */
    private static final String REGEX_IDENTIFICADOR_LINHA = "#(\\w+)";
    /**
     * Group 1 is the whole attribute reference, group 2 its prefix and group 3 the attribute name.
     * The lookahead skips names starting with get or campo, so calls such as cadastro.getX are not
     * wrapped again.
     */
    private static final String REGEX_ATRIBUTO_CADASTRO = "((cadastro|segmento|testada|testadagenerica|servico|atividade|cnae)\\.(?!get|campo)(\\w+))";
    /**
     * Matches a standalone e or E. The lookahead demands an even number of double quotes up to the
     * end of the text, so an e inside a string literal is left as it is. The ou pattern below
     * works the same way.
     */
    private static final String REGEX_IDENTIFICADOR_E = "(?<![\\w])(?:e|E)(?![\\w])(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    private static final String REGEX_IDENTIFICADOR_OU = "(?<![\\w])(?:ou|OU)(?![\\w])(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
    private static final String REGEX_IDENTIFICADOR_DIFERENTE = "^(.*)(?<![>,<])<>(.*)$";
    /**
     * Anchored on the whole text and greedy, so only the last = not preceded by <, > or a comma
     * splits it, which keeps >= and <= intact. For example, "a() = 2" becomes "
     * compareObjectEquals(a() , 2) ".
     */
    private static final String REGEX_IDENTIFICADOR_IGUAL = "^(.*)(?<![>,<])=(.*)$";
    /**
     * The attribute pattern contributes three groups, so the quoted literal is group 4 here. In
     * the left-hand variant the literal is group 1 and the whole attribute is group 2; the <> pair
     * below uses the same numbering.
     */
    private static final String REGEX_COMPARADOR_STRING_IGUAL_DIREITA = String.format("%s\\s*=\\s*(\".*\")", REGEX_ATRIBUTO_CADASTRO);
    private static final String REGEX_COMPARADOR_STRING_IGUAL_ESQUERDA = String.format("(\".*\")\\s*=\\s*(%s)", REGEX_ATRIBUTO_CADASTRO);

    private static final String REGEX_COMPARADOR_STRING_DIFERENTE_DIREITA = String.format("%s\\s*<>\\s*(\".*\")", REGEX_ATRIBUTO_CADASTRO);
    private static final String REGEX_COMPARADOR_STRING_DIFERENTE_ESQUERDA = String.format("(\".*\")\\s*<>\\s*(%s)", REGEX_ATRIBUTO_CADASTRO);
    /**
     * Group 1 is the function name, group 2 the registry type and group 3 the field name, read
     * lazily up to the first closing quote. For example, campotexto(segmento, "Uso") yields
     * segmento and Uso.
     */
    private static final String REGEX_CAMPO_DINAMICO = "(camponulo|campo|campointeiro|campotexto|valoralternativa)\\((cadastro|segmento|testada),\\s*\"(?<=\\\")(.*?)(?=\\\")\"";

    /**
     * Scans every script line of every config and collects one entry per dynamic-field call, typed
     * by TipoCampoDinamico.fromValue applied to the call's first argument.
     */
    public static Set<CampoDinamicoScriptDTO> extractCamposDinamicos(List<? extends CalculoConfigBase> configs) {

        Set<CampoDinamicoScriptDTO> camposDinamicos = new HashSet<>();

        Pattern pattern = Pattern.compile(REGEX_CAMPO_DINAMICO);

        configs.forEach(calculoConfig -> {
            calculoConfig.getScript().forEach(scriptLinha -> {
                String expressao = scriptLinha.getExpressao();
                if (TipoCalculoScript.CONDICIONAL.equals(scriptLinha.getTipo())) {
                    // Conditional lines can use fields in their branches too, so the condition and
                    // both branches are joined into one text before scanning.
                    expressao = String.format("%s %s %s", scriptLinha.getExpressao(), scriptLinha.getExpressaoVerdadeira(), scriptLinha.getExpressaoFalsa());
                }

                Matcher matcher = pattern.matcher(expressao);
                while (matcher.find()) {
                    camposDinamicos.add(CampoDinamicoScriptDTO.from(TipoCampoDinamico.fromValue(matcher.group(2)), matcher.group(3)));
                }
            });
        });

        return camposDinamicos;
    }

    /**
     * Returns a snippet for the $obrigatorio$ slot that makes the generated line throw when
     * retorno is null or 0.0, with the line's identifier in the message. Lines whose obrigatorio
     * is false or null get an empty string.
     */
    private static String condicaoObrigatoria(CalculoScriptBase linha) {
        if (Boolean.TRUE.equals(linha.getObrigatorio())) {
            return " if (Objects.isNull(retorno) || retorno == 0.0) { throw new CalculoException(\"Linha identificador é obrigatória.\"); } ".replace("identificador", linha.getIdentificador());
        }

        return "";
    }

    /**
     * Builds the line on its own with its own identifier as the result, so the result check in
     * parseLinhas passes. The $debug$ slot receives the debug templates of the earlier lines this
     * line references.
     */
    public static String parseLinhaDebugMode(List<String> identificadores, CalculoScriptBase linha) {
        String identificadoresLinhasAnteriores = extractIdentificadores(identificadores, linha);

        return parseLinhas(Collections.singletonList(linha), linha.getIdentificador(), null, null, identificadoresLinhasAnteriores, null, null, null);
    }

    /**
     * Emits two imports, then one filled template per line ending in ";", then checks the named
     * identifiers, then appends the call sequence. That sequence is an early return when the
     * condition line is false, then the result, base, rate and both venal-value calls, each only
     * when named. Blank optional identifiers are skipped. The result identifier must equal some
     * line's identifier; a null one never does, so it throws.
     */
    public static String parseLinhas(List<? extends CalculoScriptBase> script, String identificadorResultado, String identificadorBaseCalculo, String identificadorCondicao, String identificadorDebug, String identificadorAliquota, String identificadorValorVenalTerritorial, String identificadorValorVenalPredial) {
        String templateFuncao = FileUtils.readResourceAsString(TEMPLATE_FUNCAO_CALCULO);
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(String.format("import br.com.ralronex.tributos.calculo.exception.CalculoException;%n"))
                .append(String.format("import java.util.Objects;%n"));

        AtomicBoolean existeIdentificadorBase = new AtomicBoolean(false);
        AtomicBoolean existeIdentificadorResultado = new AtomicBoolean(false);
        AtomicBoolean existeIdentificadorAliquota = new AtomicBoolean(false);
        AtomicBoolean existeIdentificadorValorTerritorial = new AtomicBoolean(false);
        AtomicBoolean existeIdentificadorValorPredial = new AtomicBoolean(false);

        // Each flag records whether some line carries that identifier. The checks run after the
        // loop, so every line is already parsed and appended before a missing identifier is
        // reported.
        script.forEach(linha -> {
            if (linha.getIdentificador().equals(identificadorBaseCalculo)) {
                existeIdentificadorBase.set(true);
            }
            if (linha.getIdentificador().equals(identificadorResultado)) {
                existeIdentificadorResultado.set(true);
            }
            if (linha.getIdentificador().equals(identificadorAliquota)) {
                existeIdentificadorAliquota.set(true);
            }
            if (linha.getIdentificador().equals(identificadorValorVenalTerritorial)) {
                existeIdentificadorValorTerritorial.set(true);
            }
            if (linha.getIdentificador().equals(identificadorValorVenalPredial)) {
                existeIdentificadorValorPredial.set(true);
            }

            stringBuilder.append(templateFuncao.replace("$debug$", identificadorDebug)
                            .replace("$identificador$", linha.getIdentificador())
                            .replace("$expressao$", parse(linha))
                            .replace("$obrigatorio$", condicaoObrigatoria(linha)))
                    .append(String.format("; %n"));
        });

        if (StringUtils.isNotBlank(identificadorBaseCalculo) && !existeIdentificadorBase.get()) {
            throw new CalculoException("Identificador da base não configurada no cálculo, verifique o script configurado.");
        }

        if (!existeIdentificadorResultado.get()) {
            throw new CalculoException("Identificador do resultado não configurado no cálculo, verifique o script configurado.");
        }

        if (StringUtils.isNotBlank(identificadorAliquota) && !existeIdentificadorAliquota.get()) {
            throw new CalculoException("Identificador da alíquota não configurado no cálculo, verifique o script configurado.");
        }

        if (StringUtils.isNotBlank(identificadorValorVenalTerritorial) && !existeIdentificadorValorTerritorial.get()) {
            throw new CalculoException("Identificador da valor venal territorial não configurado no cálculo, verifique o script configurado.");
        }

        if (StringUtils.isNotBlank(identificadorValorVenalPredial) && !existeIdentificadorValorPredial.get()) {
            throw new CalculoException("Identificador da valor venal predial não configurado no cálculo, verifique o script configurado.");
        }

        // The guard is appended before every other call, so a false condition line returns before
        // the result or any other named line runs.
        if (StringUtils.isNotBlank(identificadorCondicao)) {
            stringBuilder.append(String.format(" if (falso(%s())) {return;} %n", identificadorCondicao));
        }

        stringBuilder.append(String.format("%s(); %n", identificadorResultado));

        if (StringUtils.isNotBlank(identificadorBaseCalculo)) {
            stringBuilder.append(String.format("%s(); %n", identificadorBaseCalculo));
        }

        if (StringUtils.isNotBlank(identificadorAliquota)) {
            stringBuilder.append(String.format("%s(); %n", identificadorAliquota));
        }

        if (StringUtils.isNotBlank(identificadorValorVenalTerritorial)) {
            stringBuilder.append(String.format("%s(); %n", identificadorValorVenalTerritorial));
        }

        if (StringUtils.isNotBlank(identificadorValorVenalPredial)) {
            stringBuilder.append(String.format("%s(); %n", identificadorValorVenalPredial));
        }

        return stringBuilder.toString();
    }

    /**
     * Finds #name references in all three expressions of the line and keeps only names present in
     * identificadores. It then emits the debug template once per distinct name: "#a + #b * #a"
     * with identificadores [a] yields one copy for a. The order of the copies follows set
     * iteration.
     */
    private static String extractIdentificadores(List<String> identificadores, CalculoScriptBase linha) {

        String templateFuncao = FileUtils.readResourceAsString(TEMPLATE_FUNCAO_CALCULO_DEBUG);
        Pattern pattern = Pattern.compile(REGEX_IDENTIFICADOR_LINHA);

        Matcher matcher = pattern.matcher(String.format("%s %s %s", linha.getExpressao(), linha.getExpressaoVerdadeira(), linha.getExpressaoFalsa()));
        final Set<String> identificadoresLinhasAnteriores = new HashSet<>();
        while (matcher.find()) {
            if (identificadores.stream().anyMatch(identificador -> identificador.equals(matcher.group(1)))) {
                identificadoresLinhasAnteriores.add(matcher.group(1));
            }
        }

        return identificadoresLinhasAnteriores.stream()
                .map(identificador -> templateFuncao.replace("$identificador$", identificador))
                .collect(Collectors.joining(""));
    }


    /**
     * Conditional lines become a Java ternary of their three rewritten parts; other lines rewrite
     * only expressao.
     */
    private static String parse(CalculoScriptBase scriptLinha) {
        return (TipoCalculoScript.CONDICIONAL.equals(scriptLinha.getTipo())) ?
                parseExpressaoCondicional(scriptLinha.getExpressao(), scriptLinha.getExpressaoVerdadeira(), scriptLinha.getExpressaoFalsa())
                : parseExpressao(scriptLinha.getExpressao());
    }

    /**
     * Equality is rewritten first; text with no matching = passes through unchanged to the <>
     * rewrite.
     */
    private static String parseIdentificadorIgualDiferente(String text) {
        return text
                .replaceAll(REGEX_IDENTIFICADOR_IGUAL, " compareObjectEquals($1,$2) ")
                .replaceAll(REGEX_IDENTIFICADOR_DIFERENTE, " compareObjectNotEquals($1,$2) ");
    }

    /**
     * Rewrites run in a fixed order: references, then the four string comparisons, then attribute
     * wrapping, then e/ou. Literal comparisons must be found while attributes are still bare. For
     * example, cadastro.zona = "A" becomes comparestringequals(getcampocadastro(cadastro.zona,
     * "cadastro.zona"), "A").
     */
    private static String parseExpressao(String expressao) {
        String expressaoAlterada = expressao.replaceAll(REGEX_IDENTIFICADOR_LINHA, "$1()")
                .replaceAll(REGEX_COMPARADOR_STRING_IGUAL_DIREITA, "comparestringequals($1, $4)")
                .replaceAll(REGEX_COMPARADOR_STRING_IGUAL_ESQUERDA, "comparestringequals($1, $2)")
                .replaceAll(REGEX_COMPARADOR_STRING_DIFERENTE_DIREITA, "comparestringnotequals($1, $4)")
                .replaceAll(REGEX_COMPARADOR_STRING_DIFERENTE_ESQUERDA, "comparestringnotequals($1, $2)")
                .replaceAll(REGEX_ATRIBUTO_CADASTRO, "getcampocadastro($0, \"$0\")")
                .replaceAll(REGEX_IDENTIFICADOR_E, "&&")
                .replaceAll(REGEX_IDENTIFICADOR_OU, "||");

        // The split keeps each && and || as its own piece, so every operand gets its own = or <>
        // rewrite, whereas a whole-text pass splits only at the last =. For example, "a() = 1 &&
        // b() = 2" yields one compareObjectEquals per side.
        if (expressaoAlterada.contains("&&") || expressaoAlterada.contains("||")) {
            StringBuilder expressaoPartes = new StringBuilder();
            for (String e : expressaoAlterada.trim().split("(?=&&|\\|\\|)|(?<=&&|\\|\\|)")) {
                expressaoPartes.append("&&".equals(e) || "||".equals(e) ? e : parseIdentificadorIgualDiferente(e));
            }
            expressaoAlterada = expressaoPartes.toString();
        }

        // Runs on every expression, including those with no && or || that the block above skipped.
        expressaoAlterada = parseIdentificadorIgualDiferente(expressaoAlterada);

        return expressaoAlterada;
    }

    private static String parseExpressaoCondicional(String condicional, String expressaoVerdadeira, String expressaoFalsa) {
        return String.format("%s ? %s : %s",
                parseExpressao(condicional),
                parseExpressao(expressaoVerdadeira),
                parseExpressao(expressaoFalsa));
    }

}
