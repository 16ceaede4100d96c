package br.com.ralronex.tributos.calculo.service;

import br.com.ralronex.tributos.calculo.domain.TabelaValor;
import br.com.ralronex.tributos.calculo.domain.TabelaValorCelula;
import br.com.ralronex.tributos.calculo.domain.TabelaValorColuna;
import br.com.ralronex.tributos.calculo.domain.TabelaValorLinha;
import br.com.ralronex.tributos.calculo.exception.TabelaValorException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.ConversionService;

/**
 * As tabelas de valores de um exercício, prontas para as consultas dos scripts de cálculo
 * (tabelavalores("NOME", parâmetros...)). Os dados são copiados na criação, de modo que as
 * consultas não dependem mais da sessão JPA e podem ser feitas por várias threads.
 * <p>
 * A consulta percorre as linhas na ordem da tabela e devolve o valor da coluna de resultado da
 * primeira linha em que todos os parâmetros casam: numa coluna de faixa, o parâmetro deve estar
 * entre o valor inicial e o final da célula (inclusive; um limite vazio não limita); nas demais,
 * deve ser igual ao valor da célula (como número, quando ambos são números; senão como texto, sem
 * diferenciar maiúsculas).
 */
public class CalculoTabelaValores {

    private final ConversionService conversionService;
    private final Map<String, Tabela> tabelas = new LinkedHashMap<>();

    public CalculoTabelaValores(ConversionService conversionService, List<TabelaValor> tabelasValor) {
        this.conversionService = conversionService;
        tabelasValor.forEach(tabelaValor -> tabelas.putIfAbsent(chave(tabelaValor.getNome()), new Tabela(tabelaValor)));
    }

    /**
     * O resultado da tabela para os parâmetros, ou null quando nenhuma linha casa. Uma tabela que
     * não existe no exercício, ou um número de parâmetros diferente do de colunas, é erro do script.
     */
    public Double calculaTabelaValores(String nomeTabela, Object... parametros) {
        Tabela tabela = tabelas.get(chave(nomeTabela));
        if (tabela == null) {
            throw new TabelaValorException(String.format("Tabela de valor \"%s\" não encontrada.", nomeTabela));
        }
        Object[] argumentos = parametros == null ? new Object[0] : parametros;
        if (argumentos.length != tabela.quantidadeParametros) {
            throw new TabelaValorException(String.format("A tabela de valor \"%s\" espera %d parâmetro(s), mas recebeu %d.",
                    nomeTabela, tabela.quantidadeParametros, argumentos.length));
        }

        List<BigDecimal> numeros = new ArrayList<>(argumentos.length);
        List<String> textos = new ArrayList<>(argumentos.length);
        for (Object argumento : argumentos) {
            numeros.add(toNumero(argumento));
            textos.add(argumento == null ? null : argumento.toString().trim());
        }

        return tabela.linhas.stream()
                .filter(linha -> linha.casa(numeros, textos))
                .findFirst()
                .map(linha -> linha.resultado)
                .orElse(null);
    }

    private BigDecimal toNumero(Object valor) {
        if (valor == null) {
            return null;
        }
        if (valor instanceof BigDecimal) {
            return (BigDecimal) valor;
        }
        if (valor instanceof Number && conversionService.canConvert(valor.getClass(), BigDecimal.class)) {
            try {
                return conversionService.convert(valor, BigDecimal.class);
            } catch (ConversionException e) {
                return null;
            }
        }
        return parseNumero(valor.toString());
    }

    /**
     * Texto numérico em forma brasileira ("1.234,56", "0,5") ou com ponto decimal ("0.5").
     */
    private static BigDecimal parseNumero(String texto) {
        String valor = StringUtils.trimToEmpty(texto);
        if (valor.isEmpty()) {
            return null;
        }
        if (valor.contains(",")) {
            valor = valor.replace(".", "").replace(',', '.');
        }
        try {
            return new BigDecimal(valor);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String chave(String nome) {
        return StringUtils.trimToEmpty(nome).toUpperCase(Locale.ROOT);
    }

    /**
     * Cópia de uma tabela: as colunas de parâmetro na ordem e as linhas na ordem.
     */
    private static final class Tabela {
        private final int quantidadeParametros;
        private final List<Linha> linhas = new ArrayList<>();

        Tabela(TabelaValor tabelaValor) {
            List<TabelaValorColuna> colunasParametros = tabelaValor.getColunasParametros();
            this.quantidadeParametros = colunasParametros.size();
            Optional<TabelaValorColuna> colunaResultado = tabelaValor.getColunas().stream()
                    .filter(coluna -> Boolean.TRUE.equals(coluna.getResultado()))
                    .findFirst();

            List<TabelaValorLinha> linhasOrdenadas = new ArrayList<>(tabelaValor.getLinhas());
            linhasOrdenadas.sort(Comparator.comparing(TabelaValorLinha::getOrdem, Comparator.nullsLast(Comparator.naturalOrder())));
            linhasOrdenadas.forEach(linha -> linhas.add(new Linha(linha, colunasParametros, colunaResultado.orElse(null))));
        }
    }

    /**
     * Cópia de uma linha: uma condição por coluna de parâmetro e o valor do resultado.
     */
    private static final class Linha {
        private final List<Condicao> condicoes;
        private final Double resultado;

        Linha(TabelaValorLinha linha, List<TabelaValorColuna> colunasParametros, TabelaValorColuna colunaResultado) {
            List<Condicao> porColuna = new ArrayList<>();
            for (TabelaValorColuna coluna : colunasParametros) {
                TabelaValorCelula celula = celula(linha, coluna);
                porColuna.add(new Condicao(Boolean.TRUE.equals(coluna.getFaixa()),
                        celula == null ? null : celula.getValor(),
                        celula == null ? null : celula.getValorFinal()));
            }
            this.condicoes = Collections.unmodifiableList(porColuna);
            TabelaValorCelula celulaResultado = colunaResultado == null ? null : celula(linha, colunaResultado);
            BigDecimal valorResultado = celulaResultado == null ? null : parseNumero(celulaResultado.getValor());
            this.resultado = valorResultado == null ? null : valorResultado.doubleValue();
        }

        boolean casa(List<BigDecimal> numeros, List<String> textos) {
            for (int i = 0; i < condicoes.size(); i++) {
                if (!condicoes.get(i).casa(numeros.get(i), textos.get(i))) {
                    return false;
                }
            }
            return true;
        }

        private static TabelaValorCelula celula(TabelaValorLinha linha, TabelaValorColuna coluna) {
            return linha.getCelulas().stream()
                    .filter(celula -> celula.getColuna() != null && Objects.equals(celula.getColuna().getId(), coluna.getId()))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * O que uma célula exige do parâmetro da sua coluna.
     */
    private static final class Condicao {
        private final boolean faixa;
        private final String texto;
        private final BigDecimal inicio;
        private final BigDecimal fim;

        Condicao(boolean faixa, String valor, String valorFinal) {
            this.faixa = faixa;
            this.texto = StringUtils.trimToNull(valor);
            this.inicio = parseNumero(valor);
            this.fim = parseNumero(valorFinal);
        }

        boolean casa(BigDecimal numero, String textoParametro) {
            if (faixa) {
                return numero != null
                        && (inicio == null || numero.compareTo(inicio) >= 0)
                        && (fim == null || numero.compareTo(fim) <= 0);
            }
            if (numero != null && inicio != null) {
                return numero.compareTo(inicio) == 0;
            }
            return texto != null && texto.equalsIgnoreCase(textoParametro);
        }
    }
}
