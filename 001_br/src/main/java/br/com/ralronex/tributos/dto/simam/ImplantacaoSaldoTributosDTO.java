package br.com.ralronex.tributos.dto.simam;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Total of the latest balance implantation per revenue, within one legal situation and credit
 * type.
 */
@Data
@NoArgsConstructor
public class ImplantacaoSaldoTributosDTO {

    private String receita;

    private String descricao;

    private BigDecimal valor;

}
