/*
 * Converts a generic frontage between entity and DTO field by field; the street is the only nested
 * object and passes through LogradouroDTO in both directions.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.tributos.domain.Eixo;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioTestadaGenerica;
import br.com.ralronex.tributos.dto.LogradouroDTO;

import java.math.BigDecimal;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A generic frontage of a real-estate cadastro: a street, its size and depth.
 */
@Data
@NoArgsConstructor
public class TestadaGenericaDTO {

    private Long id;
    private Long codigoTestadaGenerica;
    private LogradouroDTO logradouro;
    private BigDecimal tamanho = BigDecimal.ZERO;
    private BigDecimal profundidade = BigDecimal.ZERO;
    private String face;
    private Boolean principal = Boolean.FALSE;
    private Eixo eixo;
    private String numero;

    public static TestadaGenericaDTO from(CadastroImobiliarioTestadaGenerica entity) {
        TestadaGenericaDTO dto = new TestadaGenericaDTO();
        dto.setId(entity.getId());
        dto.setCodigoTestadaGenerica(entity.getCodigoTestadaGenerica());
        dto.setLogradouro(LogradouroDTO.from(entity.getLogradouro()));
        // Sizes and flags copy the entity's values directly, so nulls there replace the DTO's zero
        // and false defaults.
        dto.setTamanho(entity.getTamanho());
        dto.setProfundidade(entity.getProfundidade());
        dto.setFace(entity.getFace());
        dto.setPrincipal(entity.getPrincipal());
        dto.setEixo(entity.getEixo());
        dto.setNumero(entity.getNumero());
        return dto;
    }

    /**
     * Every field is copied back, including codigoTestadaGenerica, so the entity mirrors the DTO
     * except that the street is rebuilt through LogradouroDTO.
     */
    public CadastroImobiliarioTestadaGenerica toEntity() {
        CadastroImobiliarioTestadaGenerica entity = new CadastroImobiliarioTestadaGenerica();
        entity.setId(getId());
        entity.setCodigoTestadaGenerica(getCodigoTestadaGenerica());
        // A null logradouro leaves the entity's street unset instead of calling
        // LogradouroDTO.toEntity on null.
        Optional.ofNullable(getLogradouro()).map(LogradouroDTO::toEntity).ifPresent(entity::setLogradouro);
        entity.setTamanho(getTamanho());
        entity.setProfundidade(getProfundidade());
        entity.setFace(getFace());
        entity.setPrincipal(getPrincipal());
        entity.setEixo(getEixo());
        entity.setNumero(getNumero());
        return entity;
    }
}
