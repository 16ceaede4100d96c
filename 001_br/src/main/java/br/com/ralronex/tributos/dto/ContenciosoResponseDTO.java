/*
 * Maps a Contencioso entity to a response object through the static of method. Identifiers, the
 * date, the type, the linked process and the reviewer are copied as they are. The two status enums
 * are turned into their description text, and a missing status becomes an empty string, so these
 * two fields are never null.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.Contencioso;
import br.com.ralronex.tributos.domain.ContenciosoSituacaoContenciosoEnum;
import br.com.ralronex.tributos.domain.ContenciosoSituacaoEnum;
import br.com.ralronex.tributos.domain.TipoContencioso;
import br.com.ralronex.tributos.domain.contencioso.Parecerista;

import java.time.LocalDate;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ContenciosoResponseDTO {

    /**
     * The id is marked required for bean validation, but of copies it from the entity without
     * checking it.
     */
    @NotNull
    private Long id;
    private Long exercicio;
    private Long contenciosoId;
    private LocalDate data;
    private TipoContencioso tipoContencioso;
    private Long exercicioProcesso;
    private Long idProcesso;
    private String situacaoContencioso;
    private String situacao;
    private Parecerista parecerista;

    public static ContenciosoResponseDTO of(Contencioso contencioso) {
        ContenciosoResponseDTO contenciosoResponseDTO = new ContenciosoResponseDTO();
        contenciosoResponseDTO.setId(contencioso.getId());
        contenciosoResponseDTO.setExercicio(contencioso.getExercicio());
        contenciosoResponseDTO.setContenciosoId(contencioso.getContenciosoId());
        contenciosoResponseDTO.setData(contencioso.getData());
        contenciosoResponseDTO.setTipoContencioso(contencioso.getTipoContencioso());
        contenciosoResponseDTO.setExercicioProcesso(contencioso.getExercicioProcesso());
        contenciosoResponseDTO.setIdProcesso(contencioso.getIdProcesso());
        // A null general status on the entity gives an empty description here.
        contenciosoResponseDTO
                .setSituacao(Optional.ofNullable(contencioso.getSituacao())
                        .map(ContenciosoSituacaoEnum::getDescricao)
                        .orElse(""));
        // The dispute-specific status uses a separate enum but falls back to an empty string in
        // the same way.
        contenciosoResponseDTO
                .setSituacaoContencioso(Optional.ofNullable(contencioso.getSituacaoContencioso())
                        .map(ContenciosoSituacaoContenciosoEnum::getDescricao)
                        .orElse(""));
        // The Parecerista reference is passed through unchanged rather than mapped to its own DTO.
        contenciosoResponseDTO.setParecerista(contencioso.getParecerista());
        return contenciosoResponseDTO;
    }

}
