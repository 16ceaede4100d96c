/*
 * Converts a cadastro frontage between entity and DTO. from flattens the linked street face into
 * its street DTO, block face and district/sector/block id, and toEntity rebuilds that link as new
 * LogradouroTestada and SetorQuadra objects holding only ids. Only idLogradouroTestada and
 * idSetorQuadra survive the round trip; logradouro and faceQuadra are filled for display and
 * ignored by toEntity.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.tributos.domain.Eixo;
import br.com.ralronex.tributos.domain.LogradouroTestada;
import br.com.ralronex.tributos.domain.SetorQuadra;
import br.com.ralronex.tributos.domain.Zoneamento;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioTestada;
import br.com.ralronex.tributos.dto.LogradouroDTO;

import java.math.BigDecimal;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A frontage of a real-estate cadastro on a street face (logradouro testada).
 */
@Data
@NoArgsConstructor
public class TestadaDTO {

    private Long id;
    private Long idLogradouroTestada;
    private Long idSetorQuadra;
    private LogradouroDTO logradouro;
    private String faceQuadra;
    private BigDecimal tamanhoTestada = BigDecimal.ZERO;
    private BigDecimal tamanhoAdicional = BigDecimal.ZERO;
    private Boolean principal = Boolean.FALSE;
    private String numero;
    private Boolean utilizaParaCalculo = Boolean.TRUE;
    private Eixo eixo;
    private Zoneamento zoneamento;
    private Long guiasRebaixadas;
    private BigDecimal tamanhoGuiaRebaixada = BigDecimal.ZERO;

    public static TestadaDTO from(CadastroImobiliarioTestada entity) {
        TestadaDTO dto = new TestadaDTO();
        dto.setId(entity.getId());
        // idLogradouroTestada comes from the entity's own field, separately from the linked object
        // read below.
        dto.setIdLogradouroTestada(entity.getIdLogradouroTestada());
        // Without a linked street face, logradouro, faceQuadra and idSetorQuadra stay null.
        Optional.ofNullable(entity.getLogradouroTestada()).ifPresent(logradouroTestada -> {
            dto.setLogradouro(LogradouroDTO.from(logradouroTestada.getLogradouro()));
            dto.setFaceQuadra(logradouroTestada.getFaceQuadra());
            Optional.ofNullable(logradouroTestada.getSetorQuadra()).ifPresent(setorQuadra -> dto.setIdSetorQuadra(setorQuadra.getId()));
        });
        // These copy the entity directly, so a null there replaces the DTO's zero or true
        // defaults.
        dto.setTamanhoTestada(entity.getTamanhoTestada());
        dto.setTamanhoAdicional(entity.getTamanhoAdicional());
        dto.setPrincipal(entity.getPrincipal());
        dto.setNumero(entity.getNumero());
        dto.setUtilizaParaCalculo(entity.getUtilizaParaCalculo());
        dto.setEixo(entity.getEixo());
        dto.setZoneamento(entity.getZoneamento());
        dto.setGuiasRebaixadas(entity.getGuiasRebaixadas());
        dto.setTamanhoGuiaRebaixada(entity.getTamanhoGuiaRebaixada());
        return dto;
    }

    /**
     * The street face is a reference by idLogradouroTestada, with the district/sector/block given by
     * idSetorQuadra, which the save checks and loads.
     */
    public CadastroImobiliarioTestada toEntity() {
        CadastroImobiliarioTestada entity = new CadastroImobiliarioTestada();
        entity.setId(getId());
        // With a null idLogradouroTestada no street face is set at all, even when idSetorQuadra
        // has a value.
        Optional.ofNullable(getIdLogradouroTestada()).ifPresent(idLogradouroTestada -> {
            LogradouroTestada logradouroTestada = new LogradouroTestada();
            logradouroTestada.setId(idLogradouroTestada);
            SetorQuadra setorQuadra = new SetorQuadra();
            // idSetorQuadra may be null; the SetorQuadra is still created and attached with a null
            // id.
            setorQuadra.setId(getIdSetorQuadra());
            logradouroTestada.setSetorQuadra(setorQuadra);
            entity.setLogradouroTestada(logradouroTestada);
        });
        // guiasRebaixadas and the sizes are copied back unchanged; nulls on the DTO pass through
        // to the entity.
        entity.setTamanhoTestada(getTamanhoTestada());
        entity.setTamanhoAdicional(getTamanhoAdicional());
        entity.setPrincipal(getPrincipal());
        entity.setNumero(getNumero());
        entity.setUtilizaParaCalculo(getUtilizaParaCalculo());
        entity.setEixo(getEixo());
        entity.setZoneamento(getZoneamento());
        entity.setGuiasRebaixadas(getGuiasRebaixadas());
        entity.setTamanhoGuiaRebaixada(getTamanhoGuiaRebaixada());
        return entity;
    }
}
