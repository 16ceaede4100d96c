/*
 * Exposes a TipoContencioso as its id and description only. The static from factory copies those
 * two values and nothing else of the entity.
 */
package br.com.ralronex.tributos.dto.contencioso;

import br.com.ralronex.tributos.domain.TipoContencioso;

import lombok.Data;

/**
 * Type of a contentious process (contencioso).
 */
@Data
public class TipoContenciosoResponseDTO {
    private Long id;
    private String descricao;

    public static TipoContenciosoResponseDTO from(TipoContencioso tipoContencioso) {
        TipoContenciosoResponseDTO dto = new TipoContenciosoResponseDTO();
        dto.setId(tipoContencioso.getId());
        dto.setDescricao(tipoContencioso.getDescricao());
        return dto;
    }
}
