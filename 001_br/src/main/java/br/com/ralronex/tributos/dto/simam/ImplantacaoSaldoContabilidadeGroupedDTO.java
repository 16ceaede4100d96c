package br.com.ralronex.tributos.dto.simam;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Total of the latest balance implantation per legal situation and credit type (classification
 * of the revenue type); the pair is the key of the detail queries.
 */
@Data
@NoArgsConstructor
public class ImplantacaoSaldoContabilidadeGroupedDTO {

    private Long situacaoLegal;

    private Long idTipoCredito;

    private BigDecimal valor;

}
