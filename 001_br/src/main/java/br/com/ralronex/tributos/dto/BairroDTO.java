/*
 * Carries a neighbourhood between the Bairro entity and its callers: from() copies an entity into
 * a DTO through the builder, and toEntity() goes back the other way. The two directions differ.
 * from() fills idUnico and idCidadeUnico, but toEntity() writes neither, and the Cidade it builds
 * holds nothing but the id. Lombok supplies the accessors, equals/hashCode over all six fields and
 * the no-argument constructor, which build() relies on before it calls each setter.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Bairro;
import br.com.ralronex.tributos.domain.Cidade;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class BairroDTO {

    private Long id;
    private String descricao;
    private Long idCidade;
    /**
     * Filled by from() from the entity's getIdunico(); toEntity() does not write it back, and
     * idCidadeUnico is likewise one-way.
     */
    private Long idUnico;
    private Long idCidadeUnico;
    private Long bairro;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A null entity gives null. Otherwise getCidade() must not be null, since its id and idUnico
     * are read directly.
     */
    public static BairroDTO from(Bairro entity) {

        if (Objects.isNull(entity)) {
            return null;
        }

        // Both city fields come from the same getCidade() call chain, so a Bairro without a city
        // fails here rather than giving null ids.
        return builder()
            .id(entity.getId())
            .idUnico(entity.getIdunico())
            .descricao(entity.getDescricao())
            .idCidade(entity.getCidade().getId())
            .idCidadeUnico(entity.getCidade().getIdUnico())
            .bairro(entity.getBairro())
            .build();
    }

    /**
     * The Cidade is a new instance holding only idCidade, so it works as a reference by id.
     */
    public Bairro toEntity() {

        Cidade cidade = new Cidade();
        cidade.setId(this.getIdCidade());

        Bairro entity = new Bairro();
        entity.setId(this.getId());
        entity.setCidade(cidade);
        entity.setDescricao(this.getDescricao());
        entity.setBairro(this.getBairro());

        return entity;
    }

    /**
     * Keeps its own copy of each value and makes a new DTO only in build(). Calling build() twice
     * on one builder therefore gives two independent DTOs with the same values.
     */
    public static final class Builder {
        private Long id;
        private String descricao;
        private Long idCidade;
        private Long idUnico;
        private Long idCidadeUnico;
        private Long bairro;

        /**
         * Private, so builder() is the only way to get one.
         */
        private Builder() {
        }

        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        public Builder descricao(String descricao) {
            this.descricao = descricao;
            return this;
        }

        public Builder idCidade(Long idCidade) {
            this.idCidade = idCidade;
            return this;
        }

        public Builder idUnico(Long idUnico) {
            this.idUnico = idUnico;
            return this;
        }

        public Builder idCidadeUnico(Long idCidadeUnico) {
            this.idCidadeUnico = idCidadeUnico;
            return this;
        }

        public Builder bairro(Long bairro) {
            this.bairro = bairro;
            return this;
        }

        /**
         * Any field never passed to the builder stays null in the result.
         */
        public BairroDTO build() {
            BairroDTO bairroDTO = new BairroDTO();
            bairroDTO.setId(id);
            bairroDTO.setDescricao(descricao);
            bairroDTO.setIdCidade(idCidade);
            bairroDTO.setIdUnico(idUnico);
            bairroDTO.setIdCidadeUnico(idCidadeUnico);
            bairroDTO.setBairro(bairro);
            return bairroDTO;
        }
    }

}
