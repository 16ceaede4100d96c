package br.com.ralronex.tributos.hibernatesearch.analysis;

import org.apache.lucene.analysis.core.KeywordTokenizerFactory;
import org.apache.lucene.analysis.core.LowerCaseFilterFactory;
import org.apache.lucene.analysis.core.WhitespaceTokenizerFactory;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilterFactory;
import org.apache.lucene.analysis.pattern.PatternReplaceFilterFactory;
import org.apache.lucene.analysis.pattern.PatternTokenizerFactory;
import org.hibernate.search.analyzer.definition.LuceneAnalysisDefinitionProvider;
import org.hibernate.search.analyzer.definition.LuceneAnalysisDefinitionRegistryBuilder;

/**
 * Os analisadores que os campos indexados dos cadastros nomeiam (@Analyzer(definition = ...)). Todos
 * ignoram maiúsculas e acentos, de modo que "JOSÉ" e "jose" se encontram.
 * <ul>
 * <li>dividePalavrasNoEspacoEmBranco_index e _query: uma palavra por trecho entre espaços (nomes);
 * os dois são iguais, pois o mesmo campo recebe os dois @Field.</li>
 * <li>dividePalavrasNoEspacoEmBrancoEPontuacao: palavras separadas por espaço ou pontuação
 * (endereços, complementos, descrições).</li>
 * <li>consideraSomenteAlfaNumericos e removeCaracteresEspeciais: o valor inteiro como um termo, só
 * com letras e números ("01.02.003-4" vira "010200034"; CPF, RG, CEP, inscrição, matrícula).</li>
 * </ul>
 */
public class TributosAnalysisDefinitionProvider implements LuceneAnalysisDefinitionProvider {

    private static final String SEPARADORES = "[\\s\\p{Punct}]+";
    private static final String NAO_ALFANUMERICOS = "[^\\p{L}\\p{N}]";

    @Override
    public void register(LuceneAnalysisDefinitionRegistryBuilder builder) {
        builder.analyzer("dividePalavrasNoEspacoEmBranco_index")
                .tokenizer(WhitespaceTokenizerFactory.class)
                .tokenFilter(LowerCaseFilterFactory.class)
                .tokenFilter(ASCIIFoldingFilterFactory.class)
            .analyzer("dividePalavrasNoEspacoEmBranco_query")
                .tokenizer(WhitespaceTokenizerFactory.class)
                .tokenFilter(LowerCaseFilterFactory.class)
                .tokenFilter(ASCIIFoldingFilterFactory.class)
            .analyzer("dividePalavrasNoEspacoEmBrancoEPontuacao")
                .tokenizer(PatternTokenizerFactory.class)
                    .param("pattern", SEPARADORES)
                .tokenFilter(LowerCaseFilterFactory.class)
                .tokenFilter(ASCIIFoldingFilterFactory.class)
            .analyzer("consideraSomenteAlfaNumericos")
                .tokenizer(KeywordTokenizerFactory.class)
                .tokenFilter(PatternReplaceFilterFactory.class)
                    .param("pattern", NAO_ALFANUMERICOS)
                    .param("replacement", "")
                    .param("replace", "all")
                .tokenFilter(LowerCaseFilterFactory.class)
                .tokenFilter(ASCIIFoldingFilterFactory.class)
            .analyzer("removeCaracteresEspeciais")
                .tokenizer(KeywordTokenizerFactory.class)
                .tokenFilter(PatternReplaceFilterFactory.class)
                    .param("pattern", NAO_ALFANUMERICOS)
                    .param("replacement", "")
                    .param("replace", "all")
                .tokenFilter(LowerCaseFilterFactory.class)
                .tokenFilter(ASCIIFoldingFilterFactory.class);
    }
}
