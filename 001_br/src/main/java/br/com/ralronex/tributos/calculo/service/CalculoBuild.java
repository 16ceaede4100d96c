package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.tributos.calculo.dto.CalculoBuildDTO;
import br.com.ralronex.tributos.calculo.dto.CalculoContext;
import br.com.ralronex.tributos.calculo.dto.CalculoContextFactory;
import br.com.ralronex.tributos.calculo.exception.CalculoException;
import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoDivida;
import br.com.ralronex.tributos.domain.calculo.CalculoScriptBase;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ScriptEvaluator;

/**
 * Classe Responsável por montar o script de cálculo.
 */
public final class CalculoBuild {

    private CalculoBuild() {
    }

    /**
     * Executa o cálculo.
     *
     * @param calculoBuildDTO {@link CalculoBuildDTO}
     * @return a execução do cálculo {@link CalculoContext}
     * @throws InvocationTargetException Exception de acesso a método pela reflexao.
     * @throws IllegalAccessException    Exception de acesso a método pela reflexao.
     */
    public static CalculoContext evaluate(CalculoBuildDTO calculoBuildDTO) throws InvocationTargetException, IllegalAccessException {
        calculoBuildDTO.getContext().setCache(new LinkedHashMap<>());
        calculoBuildDTO.getContext().setTrace(new LinkedHashMap<>());
        calculoBuildDTO.getEvaluator().getMethod().invoke(calculoBuildDTO.getContext());
        return calculoBuildDTO.getContext();
    }

    /**
     * Monta o script de cálculo.
     *
     * @param scriptParsed o script já parseado {@link String}
     * @param traceAtivo   ativo de trace {@link Boolean}
     * @param tipoDivida   tipo de divida {@link TipoDivida}
     * @param tipoCadastro tipo de cadastro {@link TipoCadastro}
     * @return o build do cálculo {@link CalculoBuildDTO}
     * @throws InstantiationException Exception ao instanciar o contexto pela reflexao.
     * @throws IllegalAccessException Exception de acesso ao construtor pela reflexao.
     */
    public static CalculoBuildDTO buildCalculo(String scriptParsed, Boolean traceAtivo, TipoDivida tipoDivida, TipoCadastro tipoCadastro) throws InstantiationException, IllegalAccessException {
        ScriptEvaluator evaluator = cook(scriptParsed, tipoDivida, tipoCadastro);
        CalculoContext instance = (CalculoContext)evaluator.getMethod().getDeclaringClass().newInstance();
        instance.setTraceAtivo(traceAtivo);

        CalculoBuildDTO calculoDTO = new CalculoBuildDTO();
        calculoDTO.setContext(instance);
        calculoDTO.setEvaluator(evaluator);

        return calculoDTO;
    }

    private static ScriptEvaluator cook(String scriptParsed, TipoDivida tipoDivida, TipoCadastro tipoCadastro) {
        ScriptEvaluator evaluator = new ScriptEvaluator();
        evaluator.setExtendedClass(CalculoContextFactory.getContext(tipoDivida, tipoCadastro).getClass());
        evaluator.setStaticMethod(false);

        try {
            evaluator.cook(scriptParsed);
        } catch (CompileException e) {
            parseCompileException(e);
            throw new CalculoException(e);
        }

        return evaluator;
    }

    private static void parseCompileException(CompileException exception) {
        //Identificador não encontrado
        Pattern patternIdentificadorNaoEncontrado = Pattern.compile("A method named \"(\\w+)\" is not declared|Unknown variable or type \"(\\w+)\"");
        Matcher matcher = patternIdentificadorNaoEncontrado.matcher(exception.getLocalizedMessage());
        if (matcher.find()) {
            throw new CalculoException(String.format("Não foi possível encontrar identificador ou função chamada %s.", ObjectUtils.firstNonNull(matcher.group(1), matcher.group(2))));
        }

        //Parâmetros incorretos em função
        Pattern patternParametroFuncaoIncorreto = Pattern.compile("No applicable constructor/method found for (?:zero )?actual parameters.*?(\\w+)\\(");
        matcher = patternParametroFuncaoIncorreto.matcher(exception.getLocalizedMessage());
        if (matcher.find()) {
            String nomeFuncao = matcher.group(1);
            if ("castExpressaoCalculoToDouble".equals(nomeFuncao)){
                throw new CalculoException("Expressão mal formada, existe alguma vírgula em local incorreto.");
            }
            throw new CalculoException(String.format("A função %s foi chamada com os parâmetros incorretos.", nomeFuncao));
        }

        Pattern patternParentesesFaltando = Pattern.compile("'\\)' expected instead of");
        matcher = patternParentesesFaltando.matcher(exception.getLocalizedMessage());
        if (matcher.find()) {
            throw new CalculoException("Existem parênteses que foram abertos e não foram fechados.");
        }

        Pattern patternUnexpectedToken = Pattern.compile("Unexpected token \"(.*?)\" in primary");
        matcher = patternUnexpectedToken.matcher(exception.getLocalizedMessage());
        if (matcher.find()) {
            throw new CalculoException(String.format("Caractere em posição incorreta: %s", matcher.group(1)));
        }
    }

    /**
     * Monta o script de cálculo para modo debug.
     *
     * @param script the script      {@link List}
     * @param parseScript the script parsed      {@link BiFunction}
     * @param tipoDivida     tipo de divida {@link TipoDivida}
     * @param tipoCadastro   tipo de cadastro {@link TipoCadastro}
     */
    public static void buildCalculoDebugMode(List<? extends CalculoScriptBase> script, BiFunction<List<String>, CalculoScriptBase, String> parseScript,
                                             TipoDivida tipoDivida, TipoCadastro tipoCadastro) {

        List<String> identificadores = script.stream().map(CalculoScriptBase::getIdentificador).collect(Collectors.toList());
        script.forEach(linha -> {
            try {
                cook(parseScript.apply(identificadores, linha), tipoDivida, tipoCadastro);
            } catch (Exception e) {
                throw new CalculoException(String.format("Falha ao compilar linha %s - %s", linha.getIdentificador(), e.getMessage()),e);
            }
        });
    }
}
