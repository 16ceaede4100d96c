/*
 * Builds parent/child debt hierarchies and groups debts for display. agrupaContratoParcela splits
 * debts into those with a contract number, grouped by contract and then installment, and those
 * without one. Each group is turned into a parent (a clone of its first debt holding the group as
 * children) through hierarchiaDebito, and the result is sorted. agrupaDebitoMobile runs that step
 * first. It then merges the parents that share an idDebito, summing their valor, with separate
 * passes for debts without and with a contract. The helpers mutate the lists and DTOs they are
 * given.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.exception.DebitoHandlerException;
import br.com.ralronex.tributos.ws.rest.dto.DebitoGenericDTO;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;

public final class DebitoHandler {

    private DebitoHandler() {
    }

    // Esta função agrupa os débitos de acordo com a hierarquia (débito mãe, e débito(s) filho(s))
    public static List<DebitoDTO> hierarquiaDebito(final Map<Long, List<DebitoDTO>> agrupados) {
        final List<DebitoDTO> resultadoAgrupado = Lists.newArrayList();
        agrupados.forEach((chave, lista) -> resultadoAgrupado.add(hierarquiaDebito(lista)));
        return resultadoAgrupado;
    }

    /**
     * The list must be non-empty and mutable, because its first element is removed from the
     * caller's list.
     */
    public static DebitoDTO hierarquiaDebito(final List<DebitoDTO> debitos) {
        DebitoDTO debitoParent;
        try {
            // The parent is a new bean built from the first debt's properties, so it starts with
            // that debt's values.
            debitoParent = (DebitoDTO) BeanUtils.cloneBean(debitos.get(0));
        } catch (final Exception ex) {
            throw new DebitoHandlerException("Erro ao clonar o débito", ex);
        }
        // The first debt becomes a child without going through somaValor, because the clone
        // already holds its values. With values 10, 20 and 30, the parent starts at 10, and 20 and
        // 30 are then added to it.
        debitoParent.addDebito(debitos.remove(0));
        // The remaining children are attached in due-date order. A null vencimento fails the
        // comparator.
        debitos.stream().sorted(Comparator.comparing(DebitoDTO::getVencimento))
                .forEach(debito -> {
                    debitoParent.addDebito(debito);
                    debitoParent.somaValor(debito);
                });
        return debitoParent;
    }

    public static List<DebitoDTO> debitosNaoContemNumeroContrato(final List<DebitoDTO> debitos) {
        return debitos.stream().filter(DebitoDTO::naoContemNumeroContrato)
                .collect(Collectors.toList());
    }

    public static Map<Long, Map<Long, List<DebitoDTO>>> agrupaPorNumeroContratoEParcela(
            final List<DebitoDTO> debitos) {
        // groupingBy rejects null keys, so a debt with a contract but a null parcela throws here.
        return debitos.stream().filter(DebitoDTO::contemNumeroContrato).collect(
                Collectors.groupingBy(DebitoDTO::getNumeroContrato,
                        Collectors.groupingBy(DebitoDTO::getParcela)));
    }

    public static List<DebitoDTO> agrupaDebitoMobile(final List<DebitoDTO> debitos) {
        final List<DebitoDTO> resultadoAgrupadoPorDebito = Lists.newArrayList();
        // The second-level grouping below works on the parents built here, not on the raw debts.
        final List<DebitoDTO> listDebitoDTO =
                DebitoHandler.agrupaContratoParcela(debitos);
        // agrupa os débitos pelo campo idDebito e soma o(s) valor(s)
        resultadoAgrupadoPorDebito.addAll(agrupaParcelaDebitoNaoParcelado(listDebitoDTO));
        // agrupa os débitos com número de contrato pelo campo idDebito, soma o(s) valor(s)
        // e usa o ano do contrato como exercício
        resultadoAgrupadoPorDebito.addAll(agrupaParcelaDebitoParcelado(listDebitoDTO));
        // The no-contract groups come first, then the contract groups. Within each part, order
        // follows map iteration, not the earlier sort.
        return resultadoAgrupadoPorDebito;
    }

    public static List<DebitoDTO> agrupaContratoParcela(final List<DebitoDTO> debitos) {
        final List<DebitoDTO> resultadoAgrupado = Lists.newArrayList();
        final Map<Long, Map<Long, List<DebitoDTO>>> agrupados =
                DebitoHandler.agrupaPorNumeroContratoEParcela(debitos);
        // Gera a estrutura de débitos baseado numa hierarquia (débito mãe, débito filho)
        agrupados.forEach((chave, lista) -> resultadoAgrupado
                .addAll(DebitoHandler.hierarquiaDebito(lista)));
        // Adiciona os débitos que não possuem número de contrato
        DebitoHandler.debitosNaoContemNumeroContrato(debitos)
                .forEach(debito -> resultadoAgrupado.add(hierarquiaDebito(Lists
                        .newArrayList(debito))));
        // Cadastro, cadastro number and contract fields put nulls first. Year, guide, subdivision
        // and installment put nulls last.
        resultadoAgrupado.sort(Comparator
                .comparing(DebitoDTO::getTipoCadastro,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(DebitoGenericDTO::getCadastroGeral,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(DebitoDTO::getAnoContrato,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(DebitoDTO::getNumeroContrato,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(DebitoGenericDTO::getExercicio,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(DebitoGenericDTO::getGuiaRecolhimento,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(DebitoGenericDTO::getSubDivida,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(DebitoDTO::getParcela,
                        Comparator.nullsLast(Comparator.naturalOrder())));
        return resultadoAgrupado;
    }

    private static List<DebitoDTO> agrupaParcelaDebitoNaoParcelado(final List<DebitoDTO> listDebitoDTO) {
        final List<DebitoDTO> result = Lists.newArrayList();
        final Map<Long, List<DebitoDTO>> debitosAgrupados = agrupaPorDebito(listDebitoDTO);
        debitosAgrupados.forEach((chave, lista) -> {
            // The first DTO of each group is reused and overwritten rather than copied. Two
            // entries with the same idDebito and valor 100 and 50 collapse into one entry with
            // 150.
            final DebitoDTO debitoDTO = lista.get(0);
            // A null valor in the group makes BigDecimal.add throw.
            final Optional<BigDecimal> valorTotal = lista.stream().map(DebitoGenericDTO::getValor)
                    .reduce(BigDecimal::add);
            valorTotal.ifPresent(debitoDTO::setValor);
            result.add(debitoDTO);
        });
        return result;
    }

    private static List<DebitoDTO> agrupaParcelaDebitoParcelado(final List<DebitoDTO> listDebitoDTO) {
        final List<DebitoDTO> result = Lists.newArrayList();
        final Map<Long, List<DebitoDTO>> parcelamentosAgrupados = agrupaPorParcelamento(listDebitoDTO);
        parcelamentosAgrupados.forEach((chave, lista) -> {
            final DebitoDTO debitoDTO = lista.get(0);
            // For debts from a contract, the displayed exercicio becomes the contract year.
            debitoDTO.setExercicio(debitoDTO.getAnoContrato());
            final Optional<BigDecimal> valorTotal = lista.stream().map(DebitoGenericDTO::getValor)
                    .reduce(BigDecimal::add);
            valorTotal.ifPresent(debitoDTO::setValor);
            result.add(debitoDTO);
        });
        return result;
    }

    private static Map<Long, List<DebitoDTO>> agrupaPorDebito(final List<DebitoDTO> debitos) {
        return debitos.stream().filter(DebitoDTO::naoContemNumeroContrato)
                .collect(Collectors.groupingBy(DebitoDTO::getIdDebito));
    }

    private static Map<Long, List<DebitoDTO>> agrupaPorParcelamento(final List<DebitoDTO> debitos) {
        return debitos.stream().filter(DebitoDTO::contemNumeroContrato)
                .collect(Collectors.groupingBy(DebitoDTO::getIdDebito));
    }
}
