package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Um número mostrado num bloco do painel (quantidade de boletos, de contratos, tempo médio...).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValueBlockDashDTO {

    private Number value;

}
