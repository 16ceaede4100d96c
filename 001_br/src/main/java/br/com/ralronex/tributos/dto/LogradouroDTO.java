/*
 * Converts between the Logradouro entity and a flat DTO. from() copies entity fields, including
 * the city's id and unique id, through the Builder. toEntity() goes the other way but carries back
 * only id, descricao, logradouro and the city id; idUnico, idCidadeUnico and
 * tipoLogradouroDescricao are not set on the entity.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Cidade;
import br.com.ralronex.tributos.domain.Logradouro;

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
public class LogradouroDTO {

    private Long id;
    private String descricao;
    private Long idCidade;
    private Long idUnico;
    private Long idCidadeUnico;
    private Long logradouro;
    private String tipoLogradouroDescricao;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A null entity gives null. A non-null entity must have a non-null cidade, or the
     * getCidade().getId() call throws NullPointerException.
     */
    public static LogradouroDTO from(Logradouro entity) {

        if (Objects.isNull(entity)) {
            return null;
        }

        return builder()
            .id(entity.getId())
            .idUnico(entity.getIdunico())
            .descricao(entity.getDescricao())
            .idCidade(entity.getCidade().getId())
            .idCidadeUnico(entity.getCidade().getIdUnico())
            .logradouro(entity.getLogradouro())
            .tipoLogradouroDescricao(entity.getTipoLogradouroDescricao())
            .build();
    }

    public Logradouro toEntity() {

        // The Cidade holds only the id, enough to reference the city; its other fields stay unset.
        Cidade cidade = new Cidade();
        cidade.setId(this.getIdCidade());

        Logradouro entity = new Logradouro();
        entity.setId(this.getId());
        entity.setCidade(cidade);
        entity.setDescricao(this.getDescricao());
        entity.setLogradouro(this.getLogradouro());

        return entity;
    }

    /**
     * A fluent builder. Each setter stores one value and returns the same builder so calls can
     * chain. The private constructor means instances come only from builder(). Fields never set
     * stay null in the built DTO.
     */
    public static final class Builder {
        private Long id;
        private String descricao;
        private Long idCidade;
        private Long idUnico;
        private Long idCidadeUnico;
        private Long logradouro;
        private String tipoLogradouroDescricao;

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

        public Builder tipoLogradouroDescricao(String tipoLogradouroDescricao) {
            this.tipoLogradouroDescricao = tipoLogradouroDescricao;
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

        public Builder logradouro(Long logradouro) {
            this.logradouro = logradouro;
            return this;
        }

        /**
         * Each call creates a new DTO from the builder's current values, so one builder can
         * produce several independent DTOs.
         */
        public LogradouroDTO build() {
            LogradouroDTO logradouroDTO = new LogradouroDTO();
            logradouroDTO.setId(id);
            logradouroDTO.setDescricao(descricao);
            logradouroDTO.setIdCidade(idCidade);
            logradouroDTO.setIdUnico(idUnico);
            logradouroDTO.setIdCidadeUnico(idCidadeUnico);
            logradouroDTO.setLogradouro(logradouro);
            logradouroDTO.setTipoLogradouroDescricao(tipoLogradouroDescricao);
            return logradouroDTO;
        }
    }

}
