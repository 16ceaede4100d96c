package br.com.ralronex.tributos.calculo.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A calculated cadastro selected for a print lot. agrupamento holds the values of the grouping
 * fields of the lot configuration joined in one text, so items with the same text go to the same
 * lot. Equality uses only the calculated cadastro.
 */
@Data
@EqualsAndHashCode(of = "idCalculoCadastro")
public class LoteItemDTO {
    private Long idCalculoCadastro;
    private Long tipoCadastro;
    private Long cadastroGeral;
    private String agrupamento;
}
