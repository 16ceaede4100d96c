/*
 * Groups the bank agreement, deduction reason, credit date, note and user for one negotiated
 * payment.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Convenio;
import br.com.ralronex.tributos.domain.MotivoDeducao;

import java.time.LocalDate;

import lombok.Data;

@Data
public class DadosPagamentoNegociadoDTO {

    private Convenio convenio;
    private MotivoDeducao motivo;
    private LocalDate dataCredito;
    private String observacao;
    private String usuario;

}
