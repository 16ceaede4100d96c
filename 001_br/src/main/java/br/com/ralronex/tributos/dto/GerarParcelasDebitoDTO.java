/*
 * Holds a request to split a manual debit into installments: the tributes involved, how many
 * installments, the first installment number and the first due date, all checked by Bean
 * Validation.
 */
package br.com.ralronex.tributos.dto;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class GerarParcelasDebitoDTO {

  @Valid
  @NotEmpty(message = "Informe ao menos um tributo")
  List<DebitoManualTributoDTO> tributos = new ArrayList<>();

  @NotNull(message = "Informe a quantidade de parcelas")
  @Min(value = 1, message = "A quantidade de parcelas deve ser maior ou igual a 1")
  Long quantidadeParcelas;

  /**
   * A minimum of 1 allows a starting installment above 1, such as 3.
   */
  @NotNull(message = "Informe a parcela inicial")
  @Min(value = 1, message = "A parcela inicial deve ser maior ou igual a 1")
  Long parcelaInicial;

  @NotNull(message = "Informe a data de vencimento inicial")
  LocalDate dataVencimentoInicial;
}
