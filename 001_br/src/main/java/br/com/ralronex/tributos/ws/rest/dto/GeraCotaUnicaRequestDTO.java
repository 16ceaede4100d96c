package br.com.ralronex.tributos.ws.rest.dto;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Request to issue again the overdue single-quota slip of a debt, with the new due date, the
 * payer and the payment form.
 */
@Data
public class GeraCotaUnicaRequestDTO {
    @NotNull
    private Long idDebito;
    private Long idFormaPagamento;
    private LocalDate dataVencimento;
    private Long pessoa;
    private String observacao;
    private Long anoProcesso;
    private Long numeroProcesso;
}
