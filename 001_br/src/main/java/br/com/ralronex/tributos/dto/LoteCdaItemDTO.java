package br.com.ralronex.tributos.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Item de um lote de CDA a protestar: o id do item e a chave da certidão gerada para ele.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoteCdaItemDTO {

    private Long idLoteCdaItem;
    private Long entidadeDocumento;
    private Long exercicioDocumento;
    private Long tipoDocumento;
    private Long documento;

}
