package br.com.ralronex.tributos.dto.documento.cda;

import br.com.ralronex.tributos.domain.Documento;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Request to refresh the items of a CDA: the document by its key and the date the surcharges are
 * computed to.
 */
@Data
public class AtualizaItensParcelasDTO {
    @NotNull
    private Long entidade;
    @NotNull
    private Long exercicio;
    @NotNull
    private Long documento;
    @NotNull
    private LocalDate dataReferencia;

    public static AtualizaItensParcelasDTO from(Documento documento, LocalDate dataReferencia) {
        AtualizaItensParcelasDTO dto = new AtualizaItensParcelasDTO();
        dto.setEntidade(documento.getEntidade());
        dto.setExercicio(documento.getExercicio());
        dto.setDocumento(documento.getDocumento());
        dto.setDataReferencia(dataReferencia);
        return dto;
    }
}
