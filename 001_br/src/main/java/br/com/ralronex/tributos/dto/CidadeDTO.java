/*
 * Carries a Cidade between the entity and the outside, with a hand-written builder that from uses.
 * from reads five entity fields, with unidadeFederacao becoming uf. toEntity writes back only id,
 * descricao and uf, so idUnico and codigoIbge travel in one direction only.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Cidade;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok supplies getters, setters, toString, equals and hashCode over all five fields; there is
 * no all-args constructor, so instances come from the no-argument constructor or the builder.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class CidadeDTO {

    private Long id;
    private String descricao;
    private String uf;
    private Long idUnico;
    private Long codigoIbge;

    /**
     * Each call returns a new builder with every field null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A null entity gives null.
     */
    public static CidadeDTO from(Cidade entity) {

        if (Objects.isNull(entity)) {
            return null;
        }

        return builder()
            .id(entity.getId())
            .descricao(entity.getDescricao())
            .uf(entity.getUnidadeFederacao())
            .idUnico(entity.getIdUnico())
            .codigoIbge(entity.getCodigoIbge())
            .build();
    }

    /**
     * Only id, descricao and uf are copied back, so the result works as a reference by id.
     */
    public Cidade toEntity() {
        Cidade entity = new Cidade();
        entity.setId(this.getId());
        entity.setDescricao(this.getDescricao());
        entity.setUnidadeFederacao(this.getUf());
        return entity;
    }

    /**
     * Holds values until build copies them into a new CidadeDTO through its setters. The builder
     * can be reused, and each build gives a separate object with the values set so far. Its
     * private constructor leaves builder() as the only way for other classes to get one.
     */
    public static final class Builder {
        private Long id;
        private String descricao;
        private String uf;
        private Long idUnico;
        private Long codigoIbge;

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

        public Builder uf(String uf) {
            this.uf = uf;
            return this;
        }

        public Builder idUnico(Long idUnico) {
            this.idUnico = idUnico;
            return this;
        }

        public Builder codigoIbge(Long codigoIbge) {
            this.codigoIbge = codigoIbge;
            return this;
        }

        public CidadeDTO build() {
            CidadeDTO cidadeDTO = new CidadeDTO();
            cidadeDTO.setId(id);
            cidadeDTO.setDescricao(descricao);
            cidadeDTO.setUf(uf);
            cidadeDTO.setIdUnico(idUnico);
            cidadeDTO.setCodigoIbge(codigoIbge);
            return cidadeDTO;
        }
    }

}
