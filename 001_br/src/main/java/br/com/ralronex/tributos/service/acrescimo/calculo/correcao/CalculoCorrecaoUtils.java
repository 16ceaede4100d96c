package br.com.ralronex.tributos.service.acrescimo.calculo.correcao;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.FormaCorrecao;
import br.com.ralronex.tributos.domain.MudancaMonetaria;
import br.com.ralronex.tributos.domain.acrescimo.FormaCalculo;
import br.com.ralronex.tributos.domain.acrescimo.IndiceComposto;
import br.com.ralronex.tributos.domain.acrescimo.IndiceCorrecao;
import br.com.ralronex.tributos.domain.acrescimo.PeriodoCorrecao;
import br.com.ralronex.tributos.domain.acrescimo.ValorIndice;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Datas, índices e conversões usados pelo cálculo da correção monetária
 * (CalculoAcrescimoService).
 */
public final class CalculoCorrecaoUtils {

  private CalculoCorrecaoUtils() {
  }

  /**
   * Próxima data base de um índice mensal acumulado, que anda de primeiro dia em primeiro dia de
   * mês. Com dataAlternativa (primeiro passo do índice) a data só é alinhada ao início de mês: fica
   * onde está se já for dia 1, senão vai ao dia 1 do mês seguinte. Sem ela, vai sempre ao dia 1 do
   * mês seguinte. Nunca passa da data de pagamento.
   */
  public static LocalDate getDataBaseIndiceMensal(LocalDate dataBase, LocalDate dataPagamento,
      Boolean dataAlternativa) {
    final LocalDate inicioMesSeguinte = dataBase.withDayOfMonth(1).plusMonths(1L);
    final LocalDate novaData = Boolean.TRUE.equals(dataAlternativa) && dataBase.getDayOfMonth() == 1
        ? dataBase : inicioMesSeguinte;
    return novaData.isAfter(dataPagamento) ? dataPagamento : novaData;
  }

  /**
   * Até onde a correção anda: a data de referência, limitada ao dia seguinte ao fim do último
   * índice composto da forma quando todos têm data final anterior a ela. Sem índice composto não
   * há o que corrigir e a data devolvida é a própria data base.
   */
  public static LocalDate novaDataPagamento(FormaCorrecao formaCorrecao, LocalDate dataBaseCalculo,
      LocalDate dataReferencia) {
    final List<IndiceComposto> indices = formaCorrecao.getIndicesCompostos();
    if (Objects.isNull(indices) || indices.isEmpty()) {
      return dataBaseCalculo;
    }
    LocalDate dataPagamento = dataReferencia;
    final boolean todosComFim = indices.stream().allMatch(i -> Objects.nonNull(i.getDataFinal()));
    if (todosComFim) {
      final LocalDate fimCobertura = indices.stream()
          .map(IndiceComposto::getDataFinal)
          .max(Comparator.naturalOrder())
          .map(data -> data.plusDays(1L))
          .orElse(dataReferencia);
      if (fimCobertura.isBefore(dataPagamento)) {
        dataPagamento = fimCobertura;
      }
    }
    return dataPagamento.isBefore(dataBaseCalculo) ? dataBaseCalculo : dataPagamento;
  }

  /**
   * O índice composto da forma vigente na data (dataInicial <= data <= dataFinal, sem fim quando
   * nula); se mais de um a cobre, o de início mais recente. Numa lacuna entre índices vale o
   * próximo a começar depois da data.
   */
  public static IndiceComposto getIndiceCompostoByData(FormaCorrecao formaCorrecao, LocalDate data) {
    final List<IndiceComposto> indices = formaCorrecao.getIndicesCompostos();
    return indices.stream()
        .filter(indice -> !indice.getDataInicial().isAfter(data)
            && (Objects.isNull(indice.getDataFinal()) || !indice.getDataFinal().isBefore(data)))
        .max(Comparator.comparing(IndiceComposto::getDataInicial))
        .or(() -> indices.stream()
            .filter(indice -> indice.getDataInicial().isAfter(data))
            .min(Comparator.comparing(IndiceComposto::getDataInicial)))
        .orElseThrow(() -> new EloValidationException(String.format(
            "Forma de correção %s sem índice composto vigente em %s.", formaCorrecao.getDescricao(),
            data)));
  }

  /**
   * O valor do índice para o período (dia, mês ou ano, conforme o índice) que contém a data.
   * Índices de número (VARIACAO, VALOR_ATUAL) sem valor no período usam o último valor anterior. Um
   * índice ACUMULADO já traz no valor tudo o que acumulou até hoje, então só o primeiro passo sob o
   * mesmo índice composto tem valor; os seguintes não corrigem de novo.
   */
  public static ValorIndice getValorIndice(FormaCorrecao formaCorrecao,
      IndiceComposto lastIndiceComposto, IndiceComposto indiceComposto, LocalDate data) {
    final IndiceCorrecao indiceCorrecao = indiceComposto.getIndiceCorrecao();
    final FormaCalculo formaCalculo = indiceCorrecao.getFormaCalculo();
    if (FormaCalculo.ACUMULADO.equals(formaCalculo) && indiceComposto.equals(lastIndiceComposto)) {
      return null;
    }
    final Optional<ValorIndice> valorPeriodo = indiceCorrecao.getValores().stream()
        .filter(valor -> Objects.nonNull(valor.getData())
            && mesmoPeriodo(indiceCorrecao.getPeriodoCorrecao(), valor.getData(), data))
        .max(Comparator.comparing(ValorIndice::getData));
    if (valorPeriodo.isPresent()
        || !(FormaCalculo.VARIACAO.equals(formaCalculo) || FormaCalculo.VALOR_ATUAL.equals(formaCalculo))) {
      return valorPeriodo.orElse(null);
    }
    return ultimoValorAte(indiceCorrecao, data);
  }

  /**
   * Valor lançado na moeda da data de lançamento levado à moeda da data de vencimento pelo índice
   * de valor (VALOR_ATUAL: UFM, UFIR...) da forma vigente no lançamento: convertido em unidades
   * pelo valor da unidade no lançamento e de volta pelo valor no vencimento. Sem esse índice ou sem
   * os valores da unidade, o valor fica como está.
   */
  public static BigDecimal converteMoeda(BigDecimal valor, LocalDate dataLancamento,
      LocalDate dataVencimento, FormaCorrecao formaCorrecao) {
    if (Objects.isNull(valor) || Objects.isNull(dataLancamento) || Objects.isNull(dataVencimento)
        || !dataVencimento.isAfter(dataLancamento) || Objects.isNull(formaCorrecao.getIndicesCompostos())) {
      return valor;
    }
    return formaCorrecao.getIndicesCompostos().stream()
        .filter(indice -> FormaCalculo.VALOR_ATUAL.equals(indice.getIndiceCorrecao().getFormaCalculo()))
        .filter(indice -> !indice.getDataInicial().isAfter(dataLancamento)
            && (Objects.isNull(indice.getDataFinal()) || !indice.getDataFinal().isBefore(dataLancamento)))
        .max(Comparator.comparing(IndiceComposto::getDataInicial))
        .map(indice -> {
          final ValorIndice unidadeLancamento = ultimoValorAte(indice.getIndiceCorrecao(), dataLancamento);
          final ValorIndice unidadeVencimento = ultimoValorAte(indice.getIndiceCorrecao(), dataVencimento);
          if (Objects.isNull(unidadeLancamento) || Objects.isNull(unidadeVencimento)
              || unidadeLancamento.getValor().signum() == 0) {
            return valor;
          }
          return valor.multiply(unidadeVencimento.getValor())
              .divide(unidadeLancamento.getValor(), MathContext.DECIMAL64);
        })
        .orElse(valor);
  }

  /**
   * Um valor vencido antes da mudança de moeda e atualizado para uma data de referência a partir
   * dela é dividido pelo fator de conversão; os demais ficam como estão.
   */
  public static BigDecimal aplicaCorrecaoMonetaria(MudancaMonetaria mudancaMonetaria, BigDecimal valor,
      LocalDate dataVencimento, LocalDate dataReferencia) {
    if (Objects.isNull(valor) || Objects.isNull(mudancaMonetaria.getDataMudanca())
        || Objects.isNull(mudancaMonetaria.getFatorConversao())
        || mudancaMonetaria.getFatorConversao().signum() == 0) {
      return valor;
    }
    if (dataVencimento.isBefore(mudancaMonetaria.getDataMudanca())
        && !dataReferencia.isBefore(mudancaMonetaria.getDataMudanca())) {
      return valor.divide(mudancaMonetaria.getFatorConversao(), MathContext.DECIMAL64);
    }
    return valor;
  }

  private static boolean mesmoPeriodo(PeriodoCorrecao periodo, LocalDate dataValor, LocalDate data) {
    switch (periodo) {
      case DIARIO:
        return dataValor.equals(data);
      case MENSAL:
        return YearMonth.from(dataValor).equals(YearMonth.from(data));
      case ANUAL:
        return dataValor.getYear() == data.getYear();
      default:
        return false;
    }
  }

  private static ValorIndice ultimoValorAte(IndiceCorrecao indiceCorrecao, LocalDate data) {
    return indiceCorrecao.getValores().stream()
        .filter(valor -> Objects.nonNull(valor.getData()) && !valor.getData().isAfter(data)
            && Objects.nonNull(valor.getValor()))
        .max(Comparator.comparing(ValorIndice::getData))
        .orElse(null);
  }

}
