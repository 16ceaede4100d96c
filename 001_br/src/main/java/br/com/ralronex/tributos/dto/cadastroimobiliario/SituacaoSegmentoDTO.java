/*
 * Converts a segment situation between entity and DTO; toEntity copies back both the id and the
 * description.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.tributos.domain.SituacaoSegmentoImob;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Situation of a segment. toEntity gives a reference by id.
 */
@Data
@NoArgsConstructor
public class SituacaoSegmentoDTO {

    private Long id;
    private String descricao;

    /**
     * entity must be non-null, since it is read directly.
     */
    public static SituacaoSegmentoDTO from(SituacaoSegmentoImob entity) {
        SituacaoSegmentoDTO dto = new SituacaoSegmentoDTO();
        dto.setId(entity.getId());
        dto.setDescricao(entity.getDescricao());
        return dto;
    }

    public SituacaoSegmentoImob toEntity() {
        SituacaoSegmentoImob entity = new SituacaoSegmentoImob();
        entity.setId(getId());
        entity.setDescricao(getDescricao());
        return entity;
    }
}
