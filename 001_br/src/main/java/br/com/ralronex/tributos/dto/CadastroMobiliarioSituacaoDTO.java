/*
 * Copies one CadastroMobiliarioSituacao field by field through from(), so a listed situation shows
 * its sequence, whether it is current, and its audit and process data.
 */
package br.com.ralronex.tributos.dto;

import br.com.ralronex.tributos.domain.SituacaoMobiliario;
import br.com.ralronex.tributos.domain.mobiliario.CadastroMobiliarioSituacao;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Uma situação do histórico de uma empresa. Na inclusão só valem a situação, a data de
 * encerramento e o processo; o resto vem do registro gravado.
 */
@Data
@NoArgsConstructor
public class CadastroMobiliarioSituacaoDTO {

    private Long id;
    private Long sequencia;
    /**
     * Bean Validation reports an instance without a situation as invalid when the DTO is
     * validated.
     */
    @NotNull
    private SituacaoMobiliario situacaoMobiliario;
    private Boolean atual;
    private LocalDate dataInclusao;
    private LocalDate dataAlteracao;
    private String usuarioInclusao;
    private LocalDate dataEncerramento;
    private Long idProcesso;
    private Long exercicioProcesso;

    /**
     * The situation passed in must not be null; every field is copied as is, nulls included.
     */
    public static CadastroMobiliarioSituacaoDTO from(CadastroMobiliarioSituacao situacao) {
        CadastroMobiliarioSituacaoDTO dto = new CadastroMobiliarioSituacaoDTO();
        dto.setId(situacao.getId());
        dto.setSequencia(situacao.getSequencia());
        dto.setSituacaoMobiliario(situacao.getSituacaoMobiliario());
        dto.setAtual(situacao.getAtual());
        dto.setDataInclusao(situacao.getDataInclusao());
        dto.setDataAlteracao(situacao.getDataAlteracao());
        dto.setUsuarioInclusao(situacao.getUsuarioInclusao());
        dto.setDataEncerramento(situacao.getDataEncerramento());
        dto.setIdProcesso(situacao.getIdProcesso());
        dto.setExercicioProcesso(situacao.getExercicioProcesso());
        return dto;
    }
}
