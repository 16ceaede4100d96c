/*
 * Holds the input and the computed result of an installment-plan simulation, and signs that
 * result. `from` builds a result by merging a computed plan (`AiseParcelamentoDTO`) with the
 * user's request. It sorts the debt lists, derives the totals and discount sums, and then stores
 * an HMAC of `toString()` in `hash`. `verificaIntegridadeSimulacao` recomputes that HMAC later, so
 * the hash covers only the fields named in `@ToString`. The key lives in a static array filled
 * once per class load, so a hash verifies only in the same running JVM.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import br.com.ralronex.tributos.domain.parcelamento.ParamParcelamento;
import br.com.ralronex.tributos.domain.parcelamento.TipoParcelamento;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * DTO para simulação do parcelamento. É utilizado para a entrada de dados e saída do resultado da
 * simulação.
 */
@ToString(of = {"tipoCadastro", "cadastroGeral", "tipo", "anoContrato", "idParametroParcelamento",
    "dataParcelamento", "dataCorrecao", "numeroParcelas", "entrada", "valorEntrada", "dataEntrada",
    "debitos", "totalSelecionado"})
@EqualsAndHashCode(of = {"tipoCadastro", "cadastroGeral", "tipo", "anoContrato",
    "idParametroParcelamento", "dataParcelamento", "dataCorrecao", "entrada", "valorEntrada",
    "dataEntrada", "debitos", "totalSelecionado"})
public class SimulacaoParcelamentoDTO {

  /**
   * The key of the simulation's hash, drawn at each start. Only the server can sign a
   * simulation, so one the client edits fails verificaIntegridadeSimulacao.
   */
  private static final byte[] CHAVE_HASH = new byte[32];

  static {
    // Fills the 32-byte key once, when the class is initialized, so every hash made by this JVM
    // uses the same key.
    new SecureRandom().nextBytes(CHAVE_HASH);
  }

  @Getter
  @Setter
  private Integer entidade;

  @Getter
  @Setter
  private Long idParcelamento;

  @NotNull(message = "Informe o tipo cadastro")
  @Getter
  @Setter
  private Integer tipoCadastro;

  @Getter
  @Setter
  @NotNull(message = "Informe o cadastro geral")
  private Long cadastroGeral;

  @Getter
  @Setter
  @NotNull(message = "Informe o tipo do parcelamento")
  private TipoParcelamento tipo;

  // Defaults to the current year when the object is constructed; `from` overwrites it with the
  // plan's value.
  @Getter
  @Setter
  private Integer anoContrato = LocalDate.now().getYear();

  @Getter
  @Setter
  private Long numeroContrato;

  @Getter
  @Setter
  @NotNull(message = "Informe o parâmetro do parcelamento")
  private Long idParametroParcelamento;

  @Getter
  @Setter
  private LocalDate dataParcelamento = LocalDate.now();

  @Getter
  @Setter
  @NotNull(message = "Informe a data de correcao")
  private LocalDate dataCorrecao;

  @Min(value = 1, message = "Informe um número de parcelas")
  @Getter
  @Setter
  private Integer numeroParcelas;

  @Getter
  @Setter
  @NotNull(message = "Informe o parâmetro de entrada")
  private Long entrada;

  @Getter
  @Setter
  @NotNull(message = "Informe o requerente")
  private Long requerente;

  // Stored at any scale, but the getter below returns it at scale 2, and both `toString` and the
  // entry adjustment read it through that getter.
  @Getter
  @Setter
  private BigDecimal valorEntrada = BigDecimal.ZERO;

  // In `from` this takes the entry typed into the plan, while `valorEntrada` takes the request's
  // value.
  @Getter
  @Setter
  private BigDecimal valorEntradaTela = BigDecimal.ZERO;

  @Getter
  @Setter
  private LocalDate dataEntrada = LocalDate.now();

  @Getter
  @Setter
  private Long anoProcesso;

  @Getter
  @Setter
  private Long numeroProcesso;

  @Getter
  @Setter
  private Integer anoProcessoPrazo;

  @Getter
  @Setter
  private Long numeroProcessoPrazo;

  @Getter
  @Setter
  private LocalDate dataProcessoPrazo;

  @Getter
  @Setter
  private LocalDate dataProcessoOrigem;

  @Getter
  @Setter
  private Long tipoDesconto;

  @Getter
  @Setter
  private BigDecimal percentualDesconto = BigDecimal.ZERO;

  @Getter
  @Setter
  private Boolean digitouDesconto;

  @Getter
  @Setter
  private Integer anoProcessoDesconto;

  @Getter
  @Setter
  private Long processoDesconto;

  @Getter
  @Setter
  private String observacao;

  @Getter
  @Setter
  private String observacaoUsuario;

  @Getter
  @Setter
  @NotEmpty(message = "Informe ao menos um débito")
  private List<Long> debitos = new ArrayList<>();

  // `@Min` on a `BigDecimal` requires a value of at least 1, so fractional totals below 1 fail
  // validation.
  @Min(value = 1, message = "Total selecionado não deve ser zero")
  @Getter
  @Setter
  private BigDecimal totalSelecionado = BigDecimal.ZERO;

  @Getter
  @Setter
  private BigDecimal valorDemaisParcelas = BigDecimal.ZERO;

  @Getter
  @Setter
  private BigDecimal valorTotal = BigDecimal.ZERO;

  @Getter
  @Setter
  private BigDecimal valorTotalAVista = BigDecimal.ZERO;

  @Getter
  @Setter
  private BigDecimal valorDescontos = BigDecimal.ZERO;

  @Getter
  @Setter
  private BigDecimal valorDescontoPrincipal = BigDecimal.ZERO;

  @Getter
  @Setter
  private BigDecimal valorDescontoJuros = BigDecimal.ZERO;

  @Getter
  @Setter
  private BigDecimal valorDescontoMulta = BigDecimal.ZERO;

  @Getter
  @Setter
  private BigDecimal valorDescontoCorrecao = BigDecimal.ZERO;

  @Getter
  @Setter
  private List<ParcelamentoDebitoDTO> debitosParcelamento = new ArrayList<>();

  @Getter
  @Setter
  private List<ParcelaParcelamentoDTO> debitosParcelaTributoParcelamento = new ArrayList<>();

  @Getter
  @Setter
  private List<ParcelamentoTributoDTO> debitosTributoParcelamento = new ArrayList<>();

  @Getter
  @Setter
  private Boolean concedeDescontoNoPagamento = Boolean.FALSE;

  @Getter
  @Setter
  private String hash;

  @Getter
  @Setter
  private String tenant;

  @Getter
  @Setter
  private boolean executaMovimentacao = false;

  @Getter
  @Setter
  private String headerAtendimento;

  // Returns true only when all three values are present and both numbers are above zero; for
  // example, a year of 0 gives false even with a date and number set.
  public Boolean hasProcessoPrazo() {
    return Optional.ofNullable(this.anoProcessoPrazo).isPresent()
        && this.anoProcessoPrazo > 0
        && Optional.ofNullable(this.dataProcessoPrazo).isPresent()
        && Optional.ofNullable(this.numeroProcessoPrazo).isPresent()
        && this.numeroProcessoPrazo > 0;
  }

  // `paramSimulacao.getDebitos()` must not be null because of `addAll`. When the plan has no
  // debts, the three lists stay empty and every total stays zero. The order of steps matters: the
  // totals read the sorted installment list, and the discount sum reads the four accumulated
  // parts.
  public static SimulacaoParcelamentoDTO from(AiseParcelamentoDTO parcelamentoDTO,
      SimulacaoParcelamentoDTO paramSimulacao) {

    SimulacaoParcelamentoDTO simulacao = new SimulacaoParcelamentoDTO();
    simulacao.setTipoCadastro(parcelamentoDTO.getTipoCadastro());
    simulacao.setCadastroGeral(parcelamentoDTO.getCadastroGeral());
    simulacao.setTipo(parcelamentoDTO.getTipo());
    simulacao.setAnoContrato(parcelamentoDTO.getAnoContrato());
    simulacao.setIdParametroParcelamento(paramSimulacao.getIdParametroParcelamento());
    simulacao.setDataParcelamento(parcelamentoDTO.getDataParcelamento());
    simulacao.setDataCorrecao(parcelamentoDTO.getDataCorrecao());
    simulacao.setNumeroParcelas(parcelamentoDTO.getNumeroParcela());
    simulacao.setEntrada(paramSimulacao.getEntrada());
    simulacao.setRequerente(parcelamentoDTO.getRequerente());
    simulacao.setValorEntrada(paramSimulacao.getValorEntrada());
    simulacao.setValorEntradaTela(parcelamentoDTO.getValorEntrada());
    simulacao.setDataEntrada(parcelamentoDTO.getDataEntrada());
    simulacao.setAnoProcesso(paramSimulacao.getAnoProcesso());
    simulacao.setNumeroProcesso(paramSimulacao.getNumeroProcesso());
    simulacao.setAnoProcessoPrazo(paramSimulacao.getAnoProcessoPrazo());
    simulacao.setNumeroProcessoPrazo(paramSimulacao.getNumeroProcessoPrazo());
    simulacao.setDataProcessoPrazo(paramSimulacao.getDataProcessoPrazo());
    simulacao.setDataProcessoOrigem(paramSimulacao.getDataProcessoOrigem());
    simulacao.setPercentualDesconto(paramSimulacao.getPercentualDesconto());
    simulacao.setDigitouDesconto(paramSimulacao.getDigitouDesconto());
    simulacao.setAnoProcessoDesconto(paramSimulacao.getAnoProcessoDesconto());
    simulacao.setProcessoDesconto(paramSimulacao.getProcessoDesconto());
    simulacao.setObservacao(paramSimulacao.getObservacao());
    simulacao.setObservacaoUsuario(paramSimulacao.getObservacaoUsuario());
    simulacao.getDebitos().addAll(paramSimulacao.getDebitos());
    simulacao.setTotalSelecionado(paramSimulacao.getTotalSelecionado());

    // Each list is sorted before it is stored, so index-based reads such as
    // `setValorDemaisParcelas` see installments in ascending order.
    Optional.ofNullable(parcelamentoDTO.getDebitos())
        .ifPresent(aiseDebitos -> {
          simulacao
              .setDebitosParcelamento(
                  ordenarPorDebitoParcelamento(aiseDebitos.stream()
                      .map(AiseDebitoParcelamentoDTO::toParcelamentoDebitoDTO)
                      .collect(Collectors.toList())));
          simulacao
              .setDebitosTributoParcelamento(ordenarPorDebitoTributo(ParcelamentoHandler.agruparPorTributo(aiseDebitos)));
          simulacao
              .setDebitosParcelaTributoParcelamento(ordenarPorDebitoParcelaTributo(ParcelamentoHandler.agruparPorParcela(aiseDebitos)));
        });

    simulacao.setValorDemaisParcelas();
    simulacao.setValorTotal();
    // Adds each debt's four discount parts onto the zero defaults; the parts are summed separately
    // so `setValorDescontos` can combine them afterward.
    Optional.ofNullable(parcelamentoDTO.getDebitos())
        .ifPresent(debitos -> debitos.forEach(debito -> {
          simulacao.setValorDescontoPrincipal(simulacao.getValorDescontoPrincipal().add(debito.getValorDescontoPrincipal()));
          simulacao.setValorDescontoMulta(simulacao.getValorDescontoMulta().add(debito.getValorDescontoMulta()));
          simulacao.setValorDescontoJuros(simulacao.getValorDescontoJuros().add(debito.getValorDescontoJuros()));
          simulacao.setValorDescontoCorrecao(simulacao.getValorDescontoCorrecao().add(debito.getValorDescontoCorrecao()));
        }));
    simulacao.setValorDescontos();
    // Must run last, because `toString()` reads the fields just set, and any later change to a
    // field listed in `@ToString` makes verification fail.
    simulacao.setHash(hashDe(simulacao.toString()));
    return simulacao;
  }

  // Returns false when `hash` is null. The stored hash is uppercased before the comparison, so
  // lowercase hex is also accepted. `MessageDigest.isEqual` compares the full byte arrays without
  // stopping at the first difference.
  public boolean verificaIntegridadeSimulacao() {
    return Optional.ofNullable(this.hash).isPresent()
        && MessageDigest.isEqual(this.hash.toUpperCase().getBytes(StandardCharsets.UTF_8),
            hashDe(this.toString()).getBytes(StandardCharsets.UTF_8));
  }

  // Produces 64 uppercase hex characters, the HMAC-SHA256 of the text keyed with `CHAVE_HASH`.
  private static String hashDe(String simulacao) {
    return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, CHAVE_HASH).hmacHex(simulacao).toUpperCase();
  }

  // Does nothing when the entry was not typed; `digitouValorEntrada` must not be null because it
  // is unboxed.
  public void ajustarValorEntrada(Boolean digitouValorEntrada,
      ParamParcelamento parametroParcelamento, BigDecimal valorEntradaCalculado) {

    if (digitouValorEntrada) {
      // A typed entry below the calculated one is raised to it. For example, 50 typed with 80
      // calculated becomes 80.
      if (getValorEntrada().compareTo(valorEntradaCalculado) < 0) {
        setValorEntrada(valorEntradaCalculado);
      } else {
        // When the parameter requires the entry to equal the installments, even a higher typed
        // value is replaced: 120 typed with 80 calculated becomes 80.
        if (parametroParcelamento.getEntradaValorIgual()) {
          setValorEntrada(valorEntradaCalculado);
        } else {
          // Otherwise the typed value is kept but floored at the minimum installment: 120 typed
          // with a minimum of 150 becomes 150.
          setValorEntrada(getValorEntrada().max(parametroParcelamento.getValorMinimoParcela()));
        }
      }
    }
  }

  // Sorts by year, then registration type, registration, collection guide and sub-debt, returning
  // a new list. `Comparator.comparing` throws on a null key.
  private static List<ParcelamentoDebitoDTO> ordenarPorDebitoParcelamento(
      List<ParcelamentoDebitoDTO> lista) {
    final Comparator<ParcelamentoDebitoDTO> comparator = Comparator
        .comparing(ParcelamentoDebitoDTO::getExercicio)
        .thenComparing(ParcelamentoDebitoDTO::getTipoCadastro)
        .thenComparing(ParcelamentoDebitoDTO::getCadastroGeral)
        .thenComparing(ParcelamentoDebitoDTO::getGuiaRecolhimento)
        .thenComparing(ParcelamentoDebitoDTO::getSubDivida);
    return lista.stream().sorted(comparator).collect(Collectors.toList());
  }

  private static List<ParcelamentoTributoDTO> ordenarPorDebitoTributo(
      List<ParcelamentoTributoDTO> lista) {
    final Comparator<ParcelamentoTributoDTO> comparator = Comparator
        .comparing(ParcelamentoTributoDTO::getReceita);
    return lista.stream().sorted(comparator).collect(Collectors.toList());
  }

  // Sorts each installment's nested revenue list in place first, then returns a new list ordered
  // by installment number.
  private static List<ParcelaParcelamentoDTO> ordenarPorDebitoParcelaTributo(
      List<ParcelaParcelamentoDTO> lista) {
    lista.forEach(tributos -> tributos.setParcelaReceita(ordenarPorDebitoTributo(tributos.getParcelaReceita())));
    final Comparator<ParcelaParcelamentoDTO> comparator = Comparator
        .comparing(ParcelaParcelamentoDTO::getParcela);
    return lista.stream().sorted(comparator).collect(Collectors.toList());
  }

  // Takes the total of the second installment after sorting, or zero when there are fewer than
  // two. For installments 1, 2 and 3 totalling 100, 40 and 40, the result is 40.
  public void setValorDemaisParcelas() {
    this.valorDemaisParcelas = getDebitosParcelaTributoParcelamento().size() > 1
        ? getDebitosParcelaTributoParcelamento().get(1).getValorTotal()
        : BigDecimal.ZERO;
  }

  // Sums every installment's total; an empty list gives zero.
  public void setValorTotal() {
    this.valorTotal = getDebitosParcelaTributoParcelamento().stream()
        .map(ParcelaParcelamentoDTO::getValorTotal)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  // Must be called after the four discount parts are final; for parts of 10, 2, 3 and 5 the result
  // is 20.
  public void setValorDescontos() {
    this.valorDescontos = getValorDescontoPrincipal()
        .add(getValorDescontoMulta())
        .add(getValorDescontoJuros())
        .add(getValorDescontoCorrecao());
  }

  // Sums the cash-payment value of every installment into `valorTotalAVista`; an empty list gives
  // zero.
  public void setValorTotalAvista() {
    this.valorTotalAVista = getDebitosParcelaTributoParcelamento().stream()
        .map(ParcelaParcelamentoDTO::getValorAVista)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  // Rounds half-even to two places, so 10.125 gives 10.12 and 10.135 gives 10.14. Lombok's
  // `toString` and `equals` use this getter, so the hash sees the rounded value.
  public BigDecimal getTotalSelecionado() {
    return this.totalSelecionado.setScale(2, RoundingMode.HALF_EVEN);
  }

  // Same rounding as `getTotalSelecionado`; a null value set through the setter would throw here.
  public BigDecimal getValorEntrada() {
    return this.valorEntrada.setScale(2, RoundingMode.HALF_EVEN);
  }

  // Joins the hash, registration type, registration and plan date with slashes; the `LocalDate`
  // prints as yyyy-MM-dd and null parts print as "null".
  public static String getChaveParcelamentoAssincrono(SimulacaoParcelamentoDTO simulacaoParcelamentoDTO) {
    return String.format("%s/%s/%s/%s", simulacaoParcelamentoDTO.getHash(), simulacaoParcelamentoDTO.getTipoCadastro(), simulacaoParcelamentoDTO.getCadastroGeral(), simulacaoParcelamentoDTO.getDataParcelamento());
  }
}
