/*
 * Combines a simulated reversal into one view: the plan's original debts, converted to
 * ParcelamentoDebitoDTO, sorted and totalled, next to the plan's current debts and their total.
 * from fills the contract fields first, then each list, then each total from the list it has just
 * set, so both totals match their lists at build time.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Result of simulating the reversal of an instalment plan: the plan as the web service computed
 * it, the debts that come back (debitosOrigem) and the plan's current debts.
 */
@Data
public class SimulacaoEstornoParcelamentoDTO {

    private Long idParcelamento;
    private Integer tipoCadastro;
    private Long cadastroGeral;
    private Integer anoContrato;
    private Long numeroContrato;
    private LocalDate dataParcelamento;
    private Integer numeroParcela;
    private List<ParcelamentoDebitoDTO> debitosOrigem = new ArrayList<>();
    private List<AiseDebitoParcelamentoDTO> debitosParcelamento = new ArrayList<>();
    /**
     * Both totals start at zero, so a null input list still gives a usable result.
     */
    private BigDecimal valorTotalOrigem = BigDecimal.ZERO;
    private BigDecimal valorTotalParcelamento = BigDecimal.ZERO;

    public static SimulacaoEstornoParcelamentoDTO from(AiseParcelamentoDTO parcelamentoDTO,
                                                       List<AiseDebitoParcelamentoDTO> debitosParcelamento) {
        SimulacaoEstornoParcelamentoDTO dto = new SimulacaoEstornoParcelamentoDTO();
        dto.setIdParcelamento(parcelamentoDTO.getIdParcelamento());
        dto.setTipoCadastro(parcelamentoDTO.getTipoCadastro());
        dto.setCadastroGeral(parcelamentoDTO.getCadastroGeral());
        dto.setAnoContrato(parcelamentoDTO.getAnoContrato());
        dto.setNumeroContrato(parcelamentoDTO.getNumeroContrato());
        dto.setDataParcelamento(parcelamentoDTO.getDataParcelamento());
        dto.setNumeroParcela(parcelamentoDTO.getNumeroParcela());

        // agruparValores runs on each debt before toParcelamentoDebitoDTO converts it, so the
        // conversion sees the grouped values. Sorting is by exercicio, then guiaRecolhimento, then
        // subDivida; for example, (2020, 5, 1) comes before (2020, 5, 2), which comes before
        // (2021, 1, 0).
        Optional.ofNullable(parcelamentoDTO.getDebitos()).ifPresent(debitos -> dto.setDebitosOrigem(debitos.stream()
                .peek(AiseDebitoParcelamentoDTO::agruparValores)
                .map(AiseDebitoParcelamentoDTO::toParcelamentoDebitoDTO)
                .sorted(Comparator.comparing(ParcelamentoDebitoDTO::getExercicio)
                        .thenComparing(ParcelamentoDebitoDTO::getGuiaRecolhimento)
                        .thenComparing(ParcelamentoDebitoDTO::getSubDivida))
                .collect(Collectors.toList())));
        // Uses ParcelamentoDebitoDTO.getValorTotal, which is principal plus interest, fine and
        // correction, with no discount deducted.
        dto.setValorTotalOrigem(dto.getDebitosOrigem().stream()
                .map(ParcelamentoDebitoDTO::getValorTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add));

        // A null list keeps the empty default; null debt values are skipped so the sum still runs.
        Optional.ofNullable(debitosParcelamento).ifPresent(dto::setDebitosParcelamento);
        dto.setValorTotalParcelamento(dto.getDebitosParcelamento().stream()
                .map(AiseDebitoParcelamentoDTO::getValorDebito)
                .filter(valor -> valor != null)
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        return dto;
    }
}
