package br.com.ralronex.tributos.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Troca, num SQL montado com os operadores das consultas RSQL (==, =gt=, =in=, ...), cada operador
 * pelo seu equivalente SQL.
 */
public final class RsqlOperatorUtils {

    /**
     * =in= e =out= seguidos de um parâmetro nomeado recebem os parênteses que o SQL exige.
     */
    private static final Pattern IN_PARAMETRO = Pattern.compile("=(in|out)=\\s*(:[A-Za-z_][A-Za-z0-9_]*)");

    private static final Map<String, String> OPERADORES = new LinkedHashMap<>();

    static {
        OPERADORES.put("=notlike=", " not like ");
        OPERADORES.put("=like=", " like ");
        OPERADORES.put("=in=", " in ");
        OPERADORES.put("=out=", " not in ");
        OPERADORES.put("=gt=", " > ");
        OPERADORES.put("=ge=", " >= ");
        OPERADORES.put("=lt=", " < ");
        OPERADORES.put("=le=", " <= ");
        OPERADORES.put("==", " = ");
        OPERADORES.put("!=", " <> ");
    }

    private RsqlOperatorUtils() {
    }

    public static String replaceOperatorsRsqlToSql(String sql) {
        Matcher matcher = IN_PARAMETRO.matcher(sql);
        StringBuilder comParenteses = new StringBuilder();
        while (matcher.find()) {
            String operador = "in".equals(matcher.group(1)) ? " in " : " not in ";
            matcher.appendReplacement(comParenteses, Matcher.quoteReplacement(operador + "(" + matcher.group(2) + ")"));
        }
        matcher.appendTail(comParenteses);

        String resultado = comParenteses.toString();
        for (Map.Entry<String, String> operador : OPERADORES.entrySet()) {
            resultado = resultado.replace(operador.getKey(), operador.getValue());
        }
        return resultado;
    }
}
