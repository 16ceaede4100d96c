/*
 * Fills in and adjusts the money breakdown of a special boleto's debits, changing the debit DTOs
 * of the request in place and returning the request's BoletoEspecialDTO. calcularAcrescimos runs
 * each debit through CalculoAcrescimoService with the default payment form and the main entity,
 * copies back interest, fine and correction, and clears all four discount components.
 * calcularDescontos applies the one discount mode chosen by tipoDesconto. A fixed-value discount
 * is first split across components in the order juros, multa, correção, principal, and each share
 * is then spread across debits in proportion. Percentage discounts act on a single component, and
 * both modes push rounding leftovers onto one debit so the totals match.
 */
package br.com.ralronex.tributos.service;

import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.tributos.domain.FormaPagamento;
import br.com.ralronex.tributos.dto.DividaDTO;
import br.com.ralronex.tributos.dto.acrescimo.AcrescimoDTO;
import br.com.ralronex.tributos.dto.boleto.BoletoEspecialAcrescimoDTO;
import br.com.ralronex.tributos.dto.boleto.BoletoEspecialDTO;
import br.com.ralronex.tributos.dto.boleto.BoletoEspecialDebitoDTO;
import br.com.ralronex.tributos.dto.boleto.BoletoEspecialDescontoDTO;
import br.com.ralronex.tributos.service.acrescimo.calculo.CalculoAcrescimoService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class BoletoEspecialCalculoService {


    private final FormaPagamentoService formaPagamentoService;
    private final ContextService contextService;
    private final CalculoAcrescimoService calculoAcrescimoService;

    public BoletoEspecialCalculoService(FormaPagamentoService formaPagamentoService, ContextService contextService,
                                        CalculoAcrescimoService calculoAcrescimoService) {
        this.formaPagamentoService = formaPagamentoService;
        this.contextService = contextService;
        this.calculoAcrescimoService = calculoAcrescimoService;
    }


    /**
     * Builds one AcrescimoDTO per debit from the debit's own dates, tributo, situation and
     * principal, plus the request's reference date, then copies the computed amounts back onto
     * that same debit.
     */
    public BoletoEspecialDTO calcularAcrescimos(BoletoEspecialAcrescimoDTO boletoEspecialAcrescimoDTO) {
        FormaPagamento formaPagamento = formaPagamentoService.findFormaPagamentoPadrao(Optional.empty());
        // Read once before the loop; the same entity goes on both the AcrescimoDTO and its
        // DividaDTO.
        Long entidade = contextService.getEntidadePrincipal();


        boletoEspecialAcrescimoDTO.getDadosBoleto().getDebitos().forEach(debito -> {
            AcrescimoDTO acrescimo = new AcrescimoDTO();
            acrescimo.setEntidade(entidade);
            acrescimo.setExercicio(debito.getExercicio());
            acrescimo.setDataLancamento(debito.getDataLancamento());
            acrescimo.setDataPrimeiraParcela(debito.getDataPrimeiraParcela());
            acrescimo.setDataReferencia(boletoEspecialAcrescimoDTO.getDataReferencia());
            acrescimo.setDataVencimento(debito.getDataVencimento());
            // The current and original fields get the same due date, and below the same principal,
            // so the calculation starts from the debit's own values.
            acrescimo.setDataVencimentoOriginal(debito.getDataVencimento());
            acrescimo.setFormaCorrecao(debito.getFormaCorrecao());
            acrescimo.setParcelado(debito.getParcelado());
            acrescimo.setSituacaoLegal(debito.getSituacaoLegal());
            acrescimo.setTributo(debito.getTributo());
            acrescimo.setValor(debito.getValorPrincipal());
            acrescimo.setValorOriginal(debito.getValorPrincipal());
            acrescimo.setFormaPagamento(formaPagamento.getId());

            DividaDTO divida = new DividaDTO();
            divida.setExercicio(debito.getExercicio());
            divida.setDivida(debito.getDivida());
            divida.setEntidade(entidade);
            acrescimo.setDivida(divida);

            // Discount calculation inside the acrescimo service is turned off; discounts here come
            // only from calcularDescontos.
            acrescimo.setCalculaValorDesconto(Boolean.FALSE);

            // Nothing is taken from the return value: juros, multa and correção are read back from
            // the acrescimo object, so this call must write them onto it.
            calculoAcrescimoService.calculaAcrescimos(acrescimo, Optional.empty());

            debito.setValorJuros(acrescimo.getValorJuros());
            debito.setValorMulta(acrescimo.getValorMulta());
            debito.setValorCorrecao(acrescimo.getValorCorrecao());
            // All discounts are reset, so recalculating additions discards any discount already
            // applied, and it has to be applied again through calcularDescontos.
            debito.setValorDescontoPrincipal(BigDecimal.ZERO);
            debito.setValorDescontoJuros(BigDecimal.ZERO);
            debito.setValorDescontoMulta(BigDecimal.ZERO);
            debito.setValorDescontoCorrecao(BigDecimal.ZERO);

        });

        // Returns the same object that was passed in, now with its debits changed.
        return boletoEspecialAcrescimoDTO.getDadosBoleto();
    }

    public BoletoEspecialDTO calcularDescontos(BoletoEspecialDescontoDTO descontoDTO) {
        BoletoEspecialDTO dadosBoleto = descontoDTO.getDadosBoleto();
        // ZERAR_DESCONTO hands back a new list holding the same debit objects; every other mode
        // hands back the request's own list.
        dadosBoleto.setDebitos(aplicarDescontos(descontoDTO));
        return descontoDTO.getDadosBoleto();
    }

    private List<BoletoEspecialDebitoDTO> aplicarDescontos(BoletoEspecialDescontoDTO descontoDTO) {
        // This check has to come before the switch, because switching on a null enum throws
        // NullPointerException instead of the validation message.
        if (Objects.isNull(descontoDTO.getTipoDesconto())) {
            throw new EloValidationException("O tipo de desconto é obrigatório.");
        }

        switch (descontoDTO.getTipoDesconto()) {
            case ZERAR_DESCONTO:
                return zerarDesconto(descontoDTO.getDadosBoleto().getDebitos());
            case VALOR_FIXO:
                return descontoValorFixo(descontoDTO.getDadosBoleto().getDebitos(), descontoDTO.getValorDesconto());
            case PORCENTAGEM_PRINCIPAL:
                return descontoPercentual(descontoDTO, BoletoEspecialDebitoDTO::getValorPrincipal,
                        BoletoEspecialDebitoDTO::setValorDescontoPrincipal,
                        BoletoEspecialDebitoDTO::getValorDescontoPrincipal);
            case PORCENTAGEM_JUROS:
                return descontoPercentual(descontoDTO, BoletoEspecialDebitoDTO::getValorJuros,
                        BoletoEspecialDebitoDTO::setValorDescontoJuros,
                        BoletoEspecialDebitoDTO::getValorDescontoJuros);
            case PORCENTAGEM_MULTA:
                return descontoPercentual(descontoDTO, BoletoEspecialDebitoDTO::getValorMulta,
                        BoletoEspecialDebitoDTO::setValorDescontoMulta, BoletoEspecialDebitoDTO::getValorDescontoMulta);
            case PORCENTAGEM_CORRECAO:
                return descontoPercentual(descontoDTO, BoletoEspecialDebitoDTO::getValorCorrecao,
                        BoletoEspecialDebitoDTO::setValorDescontoCorrecao,
                        BoletoEspecialDebitoDTO::getValorDescontoCorrecao);
            // Reached only by enum constants not listed above.
            default:
                throw new EloValidationException("Tipo de desconto inválido.");
        }
    }

    /**
     * peek changes each debit in place; the collected list holds those same objects.
     */
    private List<BoletoEspecialDebitoDTO> zerarDesconto(List<BoletoEspecialDebitoDTO> debitos) {
        return debitos.stream()
                .peek(debito -> {
                    debito.setValorDescontoPrincipal(BigDecimal.ZERO);
                    debito.setValorDescontoJuros(BigDecimal.ZERO);
                    debito.setValorDescontoMulta(BigDecimal.ZERO);
                    debito.setValorDescontoCorrecao(BigDecimal.ZERO);
                })
                .collect(Collectors.toList());
    }

    /**
     * Rejects a null or negative amount; zero passes this method. An amount equal to the total
     * also passes. The last check adds the discounts already on the debits, so the combined
     * discount can reach the total but not exceed it.
     */
    private void validaValorDescontoFixo(BigDecimal valorDesconto, BigDecimal valorTotal,
                                         BigDecimal valorDescontoAtual) {
        if (Objects.isNull(valorDesconto)) {
            throw new EloValidationException("Esse tipo de desconto precisa de um valor informado.");
        }
        if (BigDecimal.ZERO.compareTo(valorDesconto) > 0) {
            throw new EloValidationException(
                    String.format("O valor de desconto deve ser maior que zero. Valor informado: %s.", valorDesconto));
        }
        if (valorTotal.compareTo(valorDesconto) < 0) {
            throw new EloValidationException(String.format(
                    "O valor de desconto deve ser menor que o valor total dos débitos. Valor informado: %s, valor total dos débitos: %s",
                    valorDesconto, valorTotal));
        }

        // Example: total 500.00, existing 50.00, requested 460.00 gives 510.00 > 500.00, so the
        // request is rejected with diferença 10.00.
        BigDecimal valorNovoDesconto = valorDesconto.add(valorDescontoAtual);
        if (valorTotal.compareTo(valorNovoDesconto) < 0) {
            throw new EloValidationException(String.format(
                    "O valor de desconto informado combinado com o valor de desconto já existente deve ser menor que o valor total dos débitos." +
                            " Valor informado: %s, Valor dos descontos existentes: %s, Valor total dos débitos: %s, diferença: %s",
                    valorDesconto, valorDescontoAtual, valorTotal, valorNovoDesconto.subtract(valorTotal))
            );
        }
    }

    private List<BoletoEspecialDebitoDTO> descontoValorFixo(List<BoletoEspecialDebitoDTO> debitos,
                                                            BigDecimal valorDesconto) {
        // Validar dados
        BigDecimal valorTotalSemDesconto =
                debitos.stream().map(BoletoEspecialDebitoDTO::getValorTotalSemDesconto)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Sums every existing discount component across all debits; it is used only for
        // validation.
        BigDecimal valorDescontoAtual = debitos.stream().map(BoletoEspecialDebitoDTO::getValorDescontos)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        validaValorDescontoFixo(valorDesconto, valorTotalSemDesconto, valorDescontoAtual);

        // Distribuir desconto
        BigDecimal valorRestanteDesconto = valorDesconto;

        // Each component absorbs as much of the remainder as it has room for. Example: requested
        // 100.00 with room juros 30, multa 20, correção 10, principal 200 gives shares of 30, 20,
        // 10 and 40, leaving 0.
        BigDecimal valorDescontoJuros =
                rateioPorSobra(debitos, BoletoEspecialDebitoDTO::getValorJurosComDesconto, valorRestanteDesconto);
        valorRestanteDesconto = valorRestanteDesconto.subtract(valorDescontoJuros);

        BigDecimal valorDescontoMulta =
                rateioPorSobra(debitos, BoletoEspecialDebitoDTO::getValorMultaComDesconto, valorRestanteDesconto);
        valorRestanteDesconto = valorRestanteDesconto.subtract(valorDescontoMulta);

        BigDecimal valorDescontoCorrecao =
                rateioPorSobra(debitos, BoletoEspecialDebitoDTO::getValorCorrecaoComDesconto, valorRestanteDesconto);
        valorRestanteDesconto = valorRestanteDesconto.subtract(valorDescontoCorrecao);

        BigDecimal valorDescontoPrincipal =
                rateioPorSobra(debitos, BoletoEspecialDebitoDTO::getValorPrincipalComDesconto, valorRestanteDesconto);
        valorRestanteDesconto = valorRestanteDesconto.subtract(valorDescontoPrincipal);

        // Reached only when the four components together had less room than the requested amount.
        if (valorRestanteDesconto.compareTo(BigDecimal.ZERO) != 0) {
            throw new IllegalStateException("A diferença do desconto nunca deveria ser diferente de zero");
        }

        // Rateia
        ratearValorDescontoFixo(
                debitos,
                valorDescontoJuros,
                BoletoEspecialDebitoDTO::getValorJurosComDesconto,
                BoletoEspecialDebitoDTO::getValorDescontoJuros,
                BoletoEspecialDebitoDTO::getValorJuros,
                BoletoEspecialDebitoDTO::setValorDescontoJuros
        );
        // Each component's share is spread across the debits on its own, using only that
        // component's getters and setter.
        ratearValorDescontoFixo(
                debitos,
                valorDescontoMulta,
                BoletoEspecialDebitoDTO::getValorMultaComDesconto,
                BoletoEspecialDebitoDTO::getValorDescontoMulta,
                BoletoEspecialDebitoDTO::getValorMulta,
                BoletoEspecialDebitoDTO::setValorDescontoMulta
        );
        ratearValorDescontoFixo(
                debitos,
                valorDescontoCorrecao,
                BoletoEspecialDebitoDTO::getValorCorrecaoComDesconto,
                BoletoEspecialDebitoDTO::getValorDescontoCorrecao,
                BoletoEspecialDebitoDTO::getValorCorrecao,
                BoletoEspecialDebitoDTO::setValorDescontoCorrecao
        );
        ratearValorDescontoFixo(
                debitos,
                valorDescontoPrincipal,
                BoletoEspecialDebitoDTO::getValorPrincipalComDesconto,
                BoletoEspecialDebitoDTO::getValorDescontoPrincipal,
                BoletoEspecialDebitoDTO::getValorPrincipal,
                BoletoEspecialDebitoDTO::setValorDescontoPrincipal
        );

        return debitos;
    }

    /**
     * Adds valorDesconto to one component's discount across the debits. If the share equals all
     * the room left, each debit's discount becomes its full base. Otherwise each debit gets
     * valorDesconto times its room divided by the total room, rounded to cents. Example: 1.00 over
     * three debits with 10.00 room each gives 0.33 each, accumulating 0.99.
     */
    private void ratearValorDescontoFixo(
            List<BoletoEspecialDebitoDTO> debitos,
            BigDecimal valorDesconto,
            Function<BoletoEspecialDebitoDTO, BigDecimal> getValorComDesconto,
            Function<BoletoEspecialDebitoDTO, BigDecimal> getValorDescontoExistente,
            Function<BoletoEspecialDebitoDTO, BigDecimal> getValorBase,
            BiConsumer<BoletoEspecialDebitoDTO, BigDecimal> setValorDesconto) {

        // A zero share means this component took nothing. A nonzero share from rateioPorSobra
        // never exceeds the room, so the divisor below is then greater than zero.
        if (valorDesconto.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        BigDecimal valorDisponivelParaDesconto = debitos.stream()
                .map(getValorComDesconto)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal descontoAcumulado = BigDecimal.ZERO;

        for (BoletoEspecialDebitoDTO debito : debitos) {
            // Neither side changes inside the loop, so every debit takes the same branch. In the
            // full branch only the part not already discounted, base minus existing, counts toward
            // the accumulated total.
            if (valorDisponivelParaDesconto.compareTo(valorDesconto) == 0) {
                // se o valor do desconto for igual o valor disponivel, então ele será zerado
                BigDecimal valorDescontoAdicionado =
                        getValorBase.apply(debito).subtract(getValorDescontoExistente.apply(debito));
                descontoAcumulado = descontoAcumulado.add(valorDescontoAdicionado);
                setValorDesconto.accept(debito, getValorBase.apply(debito));
            } else {
                // Example: 2.00 over three debits with 10.00 room each gives 0.67 each, 2.01 in
                // total, so the leftover is -0.01.
                BigDecimal valorDescontoProporcional = valorDesconto
                        .multiply(getValorComDesconto.apply(debito))
                        .divide(valorDisponivelParaDesconto, 2, RoundingMode.HALF_UP);
                setValorDesconto.accept(debito, getValorDescontoExistente.apply(debito).add(valorDescontoProporcional));
                descontoAcumulado = descontoAcumulado.add(valorDescontoProporcional);
            }
        }

        // Ajusta a diferença de arredondamento
        BigDecimal diferencaDesconto = valorDesconto.subtract(descontoAcumulado);
        // The rounding leftover, 0.01 in the example above, goes to the debit with the most left
        // undiscounted on this component, or, when negative, to the one with the largest discount
        // on it. The existing discount read here already includes its proportional share.
        if (diferencaDesconto.compareTo(BigDecimal.ZERO) != 0) {
            debitos.stream()
                    .max(Comparator.comparing(diferencaDesconto.signum() > 0
                            ? getValorComDesconto : getValorDescontoExistente))
                    .ifPresent(debito -> setValorDesconto.accept(
                            debito,
                            getValorDescontoExistente.apply(debito).add(diferencaDesconto)));
        }
    }

    /**
     * Returns the smaller of the remainder and the component's total room across all debits, or
     * zero at once when nothing remains. Example: remainder 50.00 with room 30.00 returns 30.00.
     */
    private BigDecimal rateioPorSobra(List<BoletoEspecialDebitoDTO> debitos,
                                      Function<BoletoEspecialDebitoDTO, BigDecimal> getValorComDesconto,
                                      BigDecimal valorRestanteDesconto) {
        if (valorRestanteDesconto.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal valorDisponivel = debitos.stream()
                .map(getValorComDesconto)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        if (valorDisponivel.compareTo(valorRestanteDesconto) >= 0) {
            return valorRestanteDesconto;
        }

        return valorDisponivel;
    }

    /**
     * The value is a percentage, not a fraction. Zero and 100 are both accepted; negative values
     * and values above 100 are rejected.
     */
    private void validaDescontoPercentual(BigDecimal valorDesconto) {
        if (Objects.isNull(valorDesconto)) {
            throw new EloValidationException("Esse tipo de desconto precisa de um valor informado.");
        }
        if (BigDecimal.ZERO.compareTo(valorDesconto) > 0) {
            throw new EloValidationException(
                    String.format("O percentual de desconto deve ser maior que zero. Percentual informado: %s.",
                            valorDesconto));
        }
        if (BigDecimal.valueOf(100L).compareTo(valorDesconto) < 0) {
            throw new EloValidationException(
                    String.format("O percentual de desconto deve ser menor que 100. Percentual informado: %s.",
                            valorDesconto));
        }
    }

    private List<BoletoEspecialDebitoDTO> descontoPercentual(BoletoEspecialDescontoDTO descontoDTO,
                                                             Function<BoletoEspecialDebitoDTO, BigDecimal> getValorBase,
                                                             BiConsumer<BoletoEspecialDebitoDTO, BigDecimal> setValorDesconto,
                                                             Function<BoletoEspecialDebitoDTO, BigDecimal> getValorDesconto) {
        validaDescontoPercentual(descontoDTO.getValorDesconto());
        List<BoletoEspecialDebitoDTO> debitos = descontoDTO.getDadosBoleto().getDebitos();

        // Sum of the base component over all debits, used for the overall rounded target that the
        // per-debit roundings are corrected against.
        BigDecimal total = debitos.stream()
                .map(getValorBase)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Sixteen decimal places keep ordinary percentages exact, for example 12.5 becomes 0.125.
        BigDecimal percentualDesconto = descontoDTO.getValorDesconto()
                .divide(BigDecimal.valueOf(100L), 16, RoundingMode.HALF_EVEN);

        debitos.forEach(debito -> {
            // Replaces this component's discount instead of adding to it; the other three discount
            // components are left as they were.
            BigDecimal desconto = getValorBase.apply(debito).multiply(percentualDesconto)
                    .setScale(2, RoundingMode.HALF_UP);
            setValorDesconto.accept(debito, desconto);
        });

        BigDecimal somaDesconto = debitos.stream()
                .map(getValorDesconto)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Example: 10% on three bases of 0.05 gives 0.01 each after rounding, 0.03 in all, while
        // the target 0.015 rounds to 0.02, so the difference is -0.01.
        BigDecimal valorTotalDesconto = total.multiply(percentualDesconto).setScale(2, RoundingMode.HALF_UP);
        BigDecimal diferencaDesconto = valorTotalDesconto.subtract(somaDesconto);

        if (diferencaDesconto.compareTo(BigDecimal.ZERO) != 0) {
            // The difference goes to the debit with the largest base. An empty list gives a zero
            // difference, so this block is skipped.
            debitos.stream()
                    .max(Comparator.comparing(getValorBase))
                    .ifPresent(debito -> setValorDesconto.accept(
                            debito, getValorDesconto.apply(debito).add(diferencaDesconto)
                    ));
        }

        return debitos;
    }
}
