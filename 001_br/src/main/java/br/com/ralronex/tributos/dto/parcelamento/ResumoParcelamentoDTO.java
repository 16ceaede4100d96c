/*
 * Builds a summary from a plan returned by the AISE web service. It copies the contract fields as
 * they come, nulls included, and sums one total over every per-revenue instalment of the plan's
 * debts.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;

import lombok.Data;

/**
 * Summary of a generated instalment plan: contract, number of instalments and totals.
 */
@Data
public class ResumoParcelamentoDTO {

    private Long idParcelamento;
    private Integer tipoCadastro;
    private Long cadastroGeral;
    private Long numeroContrato;
    private Integer anoContrato;
    private LocalDate dataParcelamento;
    private Integer numeroParcela;
    private BigDecimal valorEntrada;
    private LocalDate dataEntrada;
    /**
     * Stays zero when the plan has no debt list.
     */
    private BigDecimal valorTotal = BigDecimal.ZERO;

    public static ResumoParcelamentoDTO from(AiseParcelamentoDTO parcelamentoDTO) {
        ResumoParcelamentoDTO dto = new ResumoParcelamentoDTO();
        dto.setIdParcelamento(parcelamentoDTO.getIdParcelamento());
        dto.setTipoCadastro(parcelamentoDTO.getTipoCadastro());
        dto.setCadastroGeral(parcelamentoDTO.getCadastroGeral());
        dto.setNumeroContrato(parcelamentoDTO.getNumeroContrato());
        dto.setAnoContrato(parcelamentoDTO.getAnoContrato());
        dto.setDataParcelamento(parcelamentoDTO.getDataParcelamento());
        dto.setNumeroParcela(parcelamentoDTO.getNumeroParcela());
        dto.setValorEntrada(parcelamentoDTO.getValorEntrada());
        dto.setDataEntrada(parcelamentoDTO.getDataEntrada());
        // Each instalment adds valor plus valorAcrescimos minus valorDesconto; for example, 100 +
        // 12.50 - 5 adds 107.50. A null getDebitos leaves valorTotal at zero.
        Optional.ofNullable(parcelamentoDTO.getDebitos()).ifPresent(debitos -> dto.setValorTotal(debitos.stream()
                .flatMap(debito -> debito.getParcelaReceita().stream())
                .map(parcela -> parcela.getValor().add(parcela.getValorAcrescimos()).subtract(parcela.getValorDesconto()))
                .reduce(BigDecimal.ZERO, BigDecimal::add)));
        return dto;
    }
}
