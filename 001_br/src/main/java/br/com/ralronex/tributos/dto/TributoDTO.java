package br.com.ralronex.tributos.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * DTO que representa um tributo, com sua parcela e descrição.
 */
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Data
public class TributoDTO {

    /**
     * All three fields are text and all take part in equals and hashCode.
     */
    private String tributo;
    private String parcela;
    private String descricaoTributo;

}
