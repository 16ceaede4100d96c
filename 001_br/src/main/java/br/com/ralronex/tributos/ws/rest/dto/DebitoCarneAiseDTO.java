/*
 * Internal carnê debt: the shared debt fields inherited from DebitoGenericDTO plus an instalment
 * list, which ParcelaMapper fills from the web-service DTO.
 */
package br.com.ralronex.tributos.ws.rest.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A debt with its instalments, as the carnê screens use it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DebitoCarneAiseDTO extends DebitoGenericDTO {

    /**
     * The list starts empty rather than null, so the mapper can clear and add to it directly.
     */
    private List<Parcela> parcelas = new ArrayList<>();

    @Data
    public static class Parcela {
        private Integer parcela;
        private LocalDate vencimento;
        private BigDecimal valor = BigDecimal.ZERO;
        private String situacao;
    }
}
