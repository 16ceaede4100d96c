/*
 * Each constant names a table and holds the columns to exclude for it, plus a pair of names, a
 * sequence as the key and a column as the value. The four constructors differ only in which of
 * these are given. Every constructor puts idkey in the exclusion list. When no pair is given, the
 * field holds an entry whose key and value are both empty strings, so getSequenceAndColumnName
 * never returns null.
 */
package br.com.ralronex.tributos.enums;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

@Getter
public enum TabelaViradaExercicio {
    EXERCICIO("exercicio"),
    TRIBEXERCICIOTRIBUTACAO("tribexerciciotributacao"),
    /**
     * Exclusions here become ["exercicio_idkey", "idkey"] once the constructor appends IDKEY.
     */
    PARAMETROENTIDADEEXERCICIO("parametroentidadeexercicio", List.of("exercicio_idkey")),
    TRIBENTIDADETRIBUTACAO("tribentidadetributacao"),
    TRIBPARAMNOTAFISCALAVULSA("tribparamnotafiscalavulsa", new AbstractMap.SimpleEntry<>("s05paramnotafiscalavulsa", "idparamnotafiscalavulsa")),
    TRIBRECEITA("tribreceita", List.of("id")),
    TRIBRECEITACONTA("tribreceitaconta"),
    TRIBTIPOMOVIMENTACAOINTEG("tribtipomovimentacaointeg"),
    TRIBGUIARECOLHIMENTO("tribguiarecolhimento", new AbstractMap.SimpleEntry<>("S_TRIBGUIARECOLHIMENTO_ID", "idguiarecolhimento")),
    TRIBGUIARECOLHIMENTORECEITA("tribguiarecolhimentoreceita"),
    TRIBGUIARECOLHIMENTOFORMAPAG("tribguiarecolhimentoformapag", List.of("tribguiarecolhimento_idkey")),
    TRIBGUIAFORMAPAGRECEITA("tribguiaformapagreceita"),
    TRIBGUIAFORMAPAGPARCELA("tribguiaformapagparcela", new AbstractMap.SimpleEntry<>("S05GUIAFORMAPAGPARCELA", "idguiaformapagparcela")),
    TRIBGUIARECOLHIMENTOGRUPOVENC("tribguiarecolhimentogrupovenc"),
    TRIBGUIAGRUPOVENCPARCELA("tribguiagrupovencparcela"),
    TRIBGUIARECEITAESPELHO("tribguiareceitaespelho"),
    TRIBRECEITAPADRAO("tribreceitapadrao", new AbstractMap.SimpleEntry<>("S05RECEITAPADRAO", "idreceitapadrao")),
    TRIBGUIARECOLHIMENTOUSUARIO("tribguiarecolhimentousuario"),
    TRIBENTIDADECORRECAO("tribentidadecorrecao"),
    TRIBENTIDADECORRECAOGUIA("tribentidadecorrecaoguia"),
    TRIBENTIDADERECEITAISENCAO("tribentidadereceitaisencao"),
    TRIBENTIDADECORRECAOINDICE("tribentidadecorrecaoindice"),
    TRIBENTIDADEISENCAOJUROS("tribentidadeisencaojuros"),
    TRIBENTCORRMULTA("tribentcorrmulta"),
    TRIBENTCORRMULTAESPECIAL("tribentcorrmultaespecial"),
    TRIBEXERCICIOMES("tribexerciciomes"),
    TRIBCOEFICIENTECALCULO("tribcoeficientecalculo"),
    TRIBCOEFICIENTECALCULO_CAMPOS("tribcoeficientecalculo_campos"),
    TRIBDOCUMENTOFINALIDADE("tribdocumentofinalidade", List.of("tribentidadetributacao_idkey")),
    TRIBDOCUMENTOTEXTO("tribdocumentotexto"),
    TRIBFISCALPENALIDADE("tribfiscalpenalidade"),
    TRIBTIPOINSCRICAOALVARAGUIA("tribtipoinscricaoalvaraguia", new AbstractMap.SimpleEntry<>("S40TIPOINSCRICAOALVARAGUIA", "idtipoinscricaoalvaraguia")),
    TRIBTIPOROCADA("tribtiporocada"),
    TRIBCOEFICIENTECONSTRUCAO("tribcoeficienteconstrucao", new AbstractMap.SimpleEntry<>("s05idcoeficienteconstrucao", "idcoeficienteconstrucao")),
    /**
     * The only constant that passes both extra exclusions and a sequence pair, so it uses the
     * three-argument constructor.
     */
    TRIBSERVICO("tribservico", List.of("tribcadastromobiliario_idkey", "tribservico_idkey"), new AbstractMap.SimpleEntry<>("S_TRIBSERVICO_ID", "idservico")),
    TRIBSERVICOTAXAMATERIAL("tribservicotaxamaterial"),
    TRIBMOBILIARIOSERVICO("tribmobiliarioservico", List.of("tribcadastromobiliario_idkey", "tribservico_idkey")),
    TRIBPARAMPARCDESCONTOGUIA("tribparamparcdescontoguia", new AbstractMap.SimpleEntry<>("S05IDPARAMPARCDESCONTOGUIA", "idparamparcdescontoguia")),
    TRIBPARAMPARCDESCGUIARECEITA("tribparamparcdescguiareceita", new AbstractMap.SimpleEntry<>("S05IDPARAMPARCDESCGUIARECEITA", "idparamparcdescguiareceita")),
    TRIBMOTIVODESCONTO("tribmotivodesconto", new AbstractMap.SimpleEntry<>("SEQ_MOTIVODESCONTO", "motivodesconto")),
    TRIBPARAMETROROCADA("tribparametrorocada"),
    TRIBLOGRADOUROTESTADAEXERCICIO("triblogradourotestadaexercicio"),
    TRIBROCADA("tribrocada");

    /**
     * Shared by all four constructors, so it is excluded for every constant.
     */
    private static final String IDKEY = "idkey";

    private final String tableName;
    /**
     * Holds the caller's columns first and idkey last, with no duplicate check.
     */
    private final List<String> columnsToExclude;
    /**
     * The entry's key is the first constructor string and its value the second, for example
     * "SEQ_MOTIVODESCONTO" and "motivodesconto" for TRIBMOTIVODESCONTO.
     */
    private final Map.Entry<String, String> sequenceAndColumnName;

    TabelaViradaExercicio(final String tableName, final List<String> columnsToExclude, final Map.Entry<String, String> sequenceAndColumnName) {
        this.tableName = tableName;
        // Concatenates the given list with [IDKEY]. For TRIBSERVICO this gives
        // ["tribcadastromobiliario_idkey", "tribservico_idkey", "idkey"]. A null list would throw
        // NullPointerException inside flatMap.
        this.columnsToExclude = Stream.of(columnsToExclude, List.of(IDKEY)).flatMap(Collection::stream).collect(Collectors.toList());
        this.sequenceAndColumnName = sequenceAndColumnName;
    }

    /**
     * Used by constants that give a sequence pair but no extra exclusions, such as
     * TRIBRECEITAPADRAO.
     */
    TabelaViradaExercicio(final String tableName, final Map.Entry<String, String> sequenceAndColumnName) {
        this.tableName = tableName;
        // Immutable, unlike the list built by the other constructors through Collectors.toList.
        this.columnsToExclude = List.of(IDKEY);
        this.sequenceAndColumnName = sequenceAndColumnName;
    }

    /**
     * Used by constants with extra exclusions but no sequence pair, such as TRIBRECEITA.
     */
    TabelaViradaExercicio(final String tableName, final List<String> columnsToExclude) {
        this.tableName = tableName;
        this.columnsToExclude = Stream.of(columnsToExclude, List.of(IDKEY)).flatMap(Collection::stream).collect(Collectors.toList());
        // Gives an entry of two empty strings instead of null.
        this.sequenceAndColumnName = new AbstractMap.SimpleEntry<>("", "");
    }

    /**
     * The plain form used by most constants: only idkey excluded and an entry of empty strings.
     */
    TabelaViradaExercicio(final String tableName) {
        this.tableName = tableName;
        this.columnsToExclude = List.of(IDKEY);
        this.sequenceAndColumnName = new AbstractMap.SimpleEntry<>("", "");
    }
}
