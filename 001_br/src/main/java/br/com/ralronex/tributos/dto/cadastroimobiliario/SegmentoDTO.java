/*
 * Maps a property segment between its entity and this DTO. from copies the scalar fields and
 * converts the situation only when one exists. toEntity takes the cadastro type and number from
 * the caller, stores the segment type both as an object and as its id, and flattens the filled
 * answers of every response group into the entity's answer list.
 */
package br.com.ralronex.tributos.dto.cadastroimobiliario;

import br.com.ralronex.tributos.domain.TipoCadastro;
import br.com.ralronex.tributos.domain.TipoSegmento;
import br.com.ralronex.tributos.domain.camposdinamicos.RespostaSegmento;
import br.com.ralronex.tributos.domain.imobiliario.CadastroImobiliarioSegmento;
import br.com.ralronex.tributos.dto.camposdinamicos.GrupoRespostasDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter @Setter @EqualsAndHashCode
@ToString
public class SegmentoDTO {

    private Long id;
    private Long sequencia;
    @NotNull
    private TipoSegmento tipoSegmento;
    /**
     * The zero default only holds for DTOs built directly; from overwrites it with the entity's
     * value, even a null one.
     */
    private BigDecimal areaConstruida = BigDecimal.ZERO;
    private SituacaoSegmentoDTO situacao;
    /**
     * Starts as an empty list so toEntity can iterate it without a null check; from never fills
     * it, so a DTO from from carries no answers.
     */
    private List<GrupoRespostasDTO> respostasSegmento = new ArrayList<>();

    public static SegmentoDTO from(CadastroImobiliarioSegmento entity){
        SegmentoDTO dto = new SegmentoDTO();
        dto.setId(entity.getId());
        dto.setSequencia(entity.getSequencia());
        dto.setTipoSegmento(entity.getTipoSegmento());
        dto.setAreaConstruida(entity.getAreaConstruida());

        // An absent situation leaves situacao null rather than throwing.
        Optional.ofNullable(entity.getSituacaoSegmento())
                .map(SituacaoSegmentoDTO::from)
                .ifPresent(dto::setSituacao);
        return dto;
    }

    public CadastroImobiliarioSegmento toEntity(TipoCadastro tipoCadastro, Long cadastroGeral){
        CadastroImobiliarioSegmento entity = new CadastroImobiliarioSegmento();
        entity.setId(getId());
        entity.setTipoCadastro(tipoCadastro);
        entity.setCadastroGeral(cadastroGeral);
        entity.setSequencia(getSequencia());
        entity.setAreaConstruida(getAreaConstruida());
        Optional.ofNullable(getSituacao())
                .map(SituacaoSegmentoDTO::toEntity)
                .ifPresent(entity::setSituacaoSegmento);
        entity.setTipoSegmento(getTipoSegmento());
        // idTipoSegmento is filled only when a segment type is present, because @NotNull is
        // enforced only where validation runs.
        Optional.ofNullable(getTipoSegmento())
                        .map(TipoSegmento::getId)
                                .ifPresent(entity::setIdTipoSegmento);
        // Each filled answer is copied into a new RespostaSegmento and appended to the entity's
        // list, e.g. groups with 3 and 2 filled answers add 5 entries.
        getRespostasSegmento().forEach(grupoRespostasDTO ->
                grupoRespostasDTO.getRespostasPreenchidas().forEach(resposta ->
                        entity.getRespostasSegmento().add(resposta.copyTo(new RespostaSegmento()))
                ));

        return entity;
    }
}
