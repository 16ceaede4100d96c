/*
 * Wraps one flag telling whether the cadastro has overdue debt.
 */
package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CadastroPossuiDebitoVencidoDTO {

    private Boolean possuiDebitoVencido;

}
