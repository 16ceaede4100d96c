/*
 * Converts a condominium between entity and DTO: from copies id, code and description, and
 * toEntity keeps only the id.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.tributos.domain.Condominio;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The condominium of a cadastro. toEntity gives a reference by id.
 */
@Data
@NoArgsConstructor
public class CondominioDTO {

    private Long id;
    private Long condominio;
    private String descricao;

    public static CondominioDTO from(Condominio entity) {
        CondominioDTO dto = new CondominioDTO();
        dto.setId(entity.getId());
        dto.setCondominio(entity.getCondominio());
        dto.setDescricao(entity.getDescricao());
        return dto;
    }

    /**
     * descricao and condominio are not copied back, so edits to them on the DTO are lost here.
     */
    public Condominio toEntity() {
        Condominio entity = new Condominio();
        entity.setId(getId());
        return entity;
    }
}
