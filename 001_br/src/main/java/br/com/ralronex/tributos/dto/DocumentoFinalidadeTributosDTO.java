/*
 * Builds the tributos variant of a finalidade from the DocumentoFinalidade entity by copying six
 * properties into fields inherited from DocumentoFinalidadeDTO; because of callSuper = true,
 * equality and hashCode include those parent fields.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.DocumentoFinalidade;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Finalidade de documento montada a partir da entidade.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DocumentoFinalidadeTributosDTO extends DocumentoFinalidadeDTO {

    public static DocumentoFinalidadeTributosDTO from(DocumentoFinalidade finalidade) {
        DocumentoFinalidadeTributosDTO dto = new DocumentoFinalidadeTributosDTO();
        dto.setId(finalidade.getId());
        dto.setExercicio(finalidade.getExercicio());
        dto.setSequencia(finalidade.getSequencia());
        dto.setDescricao(finalidade.getDescricao());
        dto.setValidadeDia(finalidade.getValidadeDia());
        dto.setValidadeData(finalidade.getValidadeData());
        return dto;
    }
}
