/*
 * Mutable data holder with nine fields describing one installment agreement: its identifier,
 * contract number and year, date, registration data, issued-bill count, status and name; Lombok
 * generates constructor, accessors, equality and toString.
 */
package br.com.ralronex.tributos.dto.parcelamento;

import java.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@Data
@EqualsAndHashCode
@ToString
public class EstornoParcelamentoEmLoteDTO {

  private Long idParcelamento;
  private Long numeroContrato;
  private Long anoContrato;
  private LocalDate dataParcelamento;
  private Long tipoCadastro;
  private Long cadastroGeral;
  private Long totalBloquetoEmitido;
  private String situacao;
  private String nome;
}
