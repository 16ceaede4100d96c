/*
 * Converts an allotment between entity and DTO: from copies id, code, description and nickname,
 * while toEntity returns a new Loteamento with only the id set.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.tributos.domain.Loteamento;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The allotment (loteamento) of a cadastro. toEntity gives a reference by id.
 */
@Data
@NoArgsConstructor
public class LoteamentoDTO {

    private Long id;
    private Long loteamento;
    private String descricao;
    private String apelido;

    public static LoteamentoDTO from(Loteamento entity) {
        LoteamentoDTO dto = new LoteamentoDTO();
        dto.setId(entity.getId());
        dto.setLoteamento(entity.getLoteamento());
        dto.setDescricao(entity.getDescricao());
        dto.setApelido(entity.getApelido());
        return dto;
    }

    /**
     * Edits to loteamento, descricao or apelido on the DTO do not reach the returned entity.
     */
    public Loteamento toEntity() {
        Loteamento entity = new Loteamento();
        entity.setId(getId());
        return entity;
    }
}
